/*
 * Stand-in for the support library's fragment manager as this app's build names it (android.support.v4.app.ae).
 * It hands on to the platform FragmentManager; only the members the app calls are here.
 */
package android.support.v4.app;

import android.app.FragmentManager;

public final class ae {
	public final FragmentManager manager;

	public ae(FragmentManager manager) {
		this.manager = manager;
	}

	/** Finds a fragment by tag. */
	public final Fragment a(String tag) {
		return (Fragment) manager.findFragmentByTag(tag);
	}

	/** Starts a transaction. */
	public final FragmentTransaction a() {
		return new FragmentTransaction(manager.beginTransaction());
	}

	/** Pops the back stack. */
	public final void c() {
		manager.popBackStack();
	}

	/** Number of back stack entries. */
	public final int d() {
		return manager.getBackStackEntryCount();
	}
}
