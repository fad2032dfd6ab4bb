package eu.lorvebex.sdm.appcontrol;

import android.view.View;

/**
 * Sends an autostart toggle for its object to the adapter's autostartHandler, looked up at click time.
 */
final class AutostartClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	AutostartClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.autostartHandler.onAction(this.object);
	}
}
