/*
 * Gives SimpleFragmentActivity the explorer fragment's class name as the tag to host.
 */
package eu.lorvebex.sdm.explorer;

import eu.lorvebex.sdm.SimpleFragmentActivity;

/**
 * Hosts the explorer's fragment.
 */
public class ExplorerActivity extends SimpleFragmentActivity {
	@Override
	public String getFragmentTag() {
		return ExplorerFragment.class.getName();
	}
}
