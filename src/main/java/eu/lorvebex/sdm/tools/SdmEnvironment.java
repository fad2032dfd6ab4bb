package eu.lorvebex.sdm.tools;

import android.app.Activity;

import eu.lorvebex.sdm.SdmContext;

/**
 * Makes sure the app's context exists before a screen uses it.
 */
public final class SdmEnvironment {
	private SdmEnvironment() {
	}

	public static void init(Activity activity) {
		SdmContext.getInstance(activity.getApplicationContext());
	}
}
