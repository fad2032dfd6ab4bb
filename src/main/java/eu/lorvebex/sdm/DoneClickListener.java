package eu.lorvebex.sdm;

import android.view.View;

/**
 * Done on the storage-access screen ends the setup.
 */
final class DoneClickListener implements View.OnClickListener {
	final LollipopAskForStorageAccessActivity activity;

	DoneClickListener(LollipopAskForStorageAccessActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.finishSetup();
	}
}
