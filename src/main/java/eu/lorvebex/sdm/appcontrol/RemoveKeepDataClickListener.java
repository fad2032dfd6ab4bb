package eu.lorvebex.sdm.appcontrol;

import android.view.View;

/**
 * Sends an uninstall that keeps the data for its object to the adapter's keepDataRemover, looked up at click time.
 */
final class RemoveKeepDataClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	RemoveKeepDataClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.keepDataRemover.onAction(this.object);
	}
}
