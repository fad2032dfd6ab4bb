/*
 * Stand-in for the support library's activity base as this app's build names it (android.support.v7.a.f).
 * It hands on to the platform Activity; only the members the app calls are here.
 */
package android.support.v7.a;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ae;

public class f extends Activity {
	/** The activity's fragment manager. */
	public ae b_3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		b_3 = new ae(getFragmentManager());
		super.onCreate(savedInstanceState);
	}

	/** Rebuilds the options menu. */
	public final void d() {
		invalidateOptionsMenu();
	}
}
