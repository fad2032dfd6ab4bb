/*
 * Passes the row's app object to the adapter's exporter callback when the export action is tapped.
 */
package eu.lorvebex.sdm.appcontrol;

import android.view.View;

final class ExportClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final AppControlObject object;

	ExportClickListener(AppControlAdapter adapter, AppControlObject appControlObject)
	{
		this.adapter = adapter;
		this.object = appControlObject;
	}

	@Override
	public final void onClick(View clickedView)
	{
		this.adapter.exporter.onAction(this.object);
	}
}
