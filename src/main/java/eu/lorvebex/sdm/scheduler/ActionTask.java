package eu.lorvebex.sdm.scheduler;

import android.os.Bundle;

/**
 * One task from a start intent's "service.tasklist": the worker it is for ("className") and its
 * extras.
 */
public final class ActionTask {
	public final String className;
	public final Bundle extras;

	public ActionTask(Bundle bundle) {
		this.className = bundle.getString("className");
		this.extras = bundle;
	}
}
