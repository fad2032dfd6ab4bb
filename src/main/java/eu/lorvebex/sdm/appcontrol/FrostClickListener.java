package eu.lorvebex.sdm.appcontrol;

import android.view.View;

/**
 * Sends a frost or defrost for its object to the adapter's froster, looked up at click time.
 */
final class FrostClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	FrostClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.froster.onAction(this.object);
	}
}
