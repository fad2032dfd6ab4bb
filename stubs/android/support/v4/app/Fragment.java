/*
 * Stand-in for the support library's Fragment as this app's build names its members.
 * It hands on to the platform android.app.Fragment; only the members the app calls are here.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.a.f;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {
	/** The host activity. */
	public f D;
	/** The fragment manager this fragment is in. */
	public ae C;

	public static Fragment instantiate(Context context, String name) {
		return (Fragment) android.app.Fragment.instantiate(context, name);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		D = (f) activity;
		C = new ae(getFragmentManager());
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	/** This fragment has an options menu. */
	public final void i() {
		setHasOptionsMenu(true);
	}

	public final String c(int resId) {
		return getString(resId);
	}
}
