/*
 * Passes the row's app object to the adapter's killer callback when the kill action is tapped.
 */
package eu.lorvebex.sdm.appcontrol;

import android.view.View;

final class KillClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	KillClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.killer.onAction(this.object);
	}
}
