/*
 * Passes the row's app object to the adapter's runner callback when the run action is tapped.
 */
package eu.lorvebex.sdm.appcontrol;

import android.view.View;

final class RunClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	RunClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.runner.onAction(this.object);
	}
}
