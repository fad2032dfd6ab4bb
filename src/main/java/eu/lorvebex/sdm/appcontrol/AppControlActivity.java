/*
 * Activity that shows the app control fragment, named by its class as the tag.
 */
package eu.lorvebex.sdm.appcontrol;

import eu.lorvebex.sdm.SimpleFragmentActivity;

/**
 * Hosts the app control list.
 */
public class AppControlActivity extends SimpleFragmentActivity
{
	@Override
	public String getFragmentTag()
	{
		return AppControlFragment.class.getName();
	}
}
