/*
 * Returns ExcludesManagerFragment's class name as the tag of the fragment SimpleFragmentActivity
 * hosts.
 */
package eu.lorvebex.sdm.excludes;

import eu.lorvebex.sdm.SimpleFragmentActivity;

/**
 * Hosts ExcludesManagerFragment.
 */
public class ExcludesManagerActivity extends SimpleFragmentActivity {
    @Override
    public String getFragmentTag() {
        return ExcludesManagerFragment.class.getName();
    }
}
