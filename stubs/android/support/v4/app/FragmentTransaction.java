/*
 * Stand-in for the support library's fragment transaction (the app never names its type).
 * It hands on to the platform FragmentTransaction; only the members the app calls are here.
 */
package android.support.v4.app;

public final class FragmentTransaction {
	public final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** Replaces the fragment in the container. */
	public final FragmentTransaction b(int containerId, Fragment fragment, String tag) {
		transaction.replace(containerId, fragment, tag);
		return this;
	}

	/** Commits. */
	public final int c() {
		return transaction.commit();
	}
}
