/*
 * Compares the running SDK level with fixed platform version codes, so each check is true on that
 * release and on every later one.
 */
package eu.lorvebex.sdm.tools;

import android.os.Build;

public final class AndroidVersion {
	private AndroidVersion() {
	}

	public static boolean isKitKatOrNewer() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Tree Uris for whole volumes (OPEN_DOCUMENT_TREE) came with Lollipop.
	 */
	public static boolean supportsDocumentsProvider() {
		return isLollipopOrLater();
	}
}
