/*
 * Opens the system app details screen for the row's package, using the row view's context rather
 * than the clicked view's.
 */
package eu.lorvebex.sdm.appcontrol;

import android.view.View;

import eu.lorvebex.sdm.tools.IntentTools;

final class AppInfoClickListener implements View.OnClickListener
{
	final AppControlAdapter adapter;
	final View view;
	final AppControlObject object;

	AppInfoClickListener(AppControlAdapter adapter, View view, AppControlObject object)
	{
		this.adapter = adapter;
		this.view = view;
		this.object = object;
	}

	@Override
	public final void onClick(View clickedView)
	{
		IntentTools.openAppDetails(this.view.getContext(), this.object.packageName);
	}
}
