package eu.lorvebex.sdm.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * The installed packages and their labels, from the PackageManager.
 */
public final class AppRepo {
	private final PackageManager packageManager;

	public AppRepo(Context context) {
		this.packageManager = context.getPackageManager();
	}

	public final List<PackageInfo> getInstalledPackages(int flags) {
		return packageManager.getInstalledPackages(flags);
	}

	public final PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}

	public final boolean isInstalled(String packageName) {
		try {
			getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The app's label, or the package name when it has none or is not installed.
	 */
	public final String getLabel(String packageName) {
		try {
			CharSequence label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
			return label == null ? packageName : label.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return packageName;
		}
	}
}
