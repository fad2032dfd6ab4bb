package eu.lorvebex.sdm.scheduler;

import android.content.Context;
import android.content.Intent;

import eu.lorvebex.sdm.SDMService;
import eu.lorvebex.sdm.tools.Logger;

/**
 * Keeps the service that runs scheduled tasks alive when the app's task is removed.
 */
public final class SchedulerWard {
	private SchedulerWard() {
	}

	public static void refresh(Context context) {
		Logger.debug("SDM:SchedulerWard", "refresh");
		context.startService(new Intent(context, SDMService.class));
	}
}
