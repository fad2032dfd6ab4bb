package eu.lorvebex.sdm;

import android.view.View;

/**
 * Exit on the busybox error screen ends the app.
 */
final class BusyBoxExitListener implements View.OnClickListener {
	final BusyBoxErrorActivity activity;

	BusyBoxExitListener(BusyBoxErrorActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.exitApp();
	}
}
