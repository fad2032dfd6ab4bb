package eu.lorvebex.sdm.appcontrol;

import android.view.View;

/**
 * Sends a reset for its object to the adapter's resetter, looked up at click time.
 */
final class ResetClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	ResetClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.resetter.onAction(this.object);
	}
}
