package eu.lorvebex.sdm.appcontrol;

import android.view.View;

/**
 * Sends an uninstall for its object to the adapter's remover, looked up at click time.
 */
final class RemoveClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	RemoveClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.remover.onAction(this.object);
	}
}
