package eu.lorvebex.sdm;

import android.content.Intent;

import eu.lorvebex.sdm.tools.Logger;

/**
 * Runs once a start intent's tasks are handed over: with no screen bound the service has nothing
 * more to do for that intent and stops itself.
 */
final class StartCommandCallback implements Runnable {
	final SDMService service;
	final Intent intent;

	StartCommandCallback(SDMService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	@Override
	public final void run() {
		Logger.debug("SDM:Service", "Tasks handed over for " + intent);
		if (!service.bound) {
			service.stopSelf();
		}
	}
}
