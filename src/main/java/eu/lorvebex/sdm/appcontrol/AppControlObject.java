package eu.lorvebex.sdm.appcontrol;

import eu.lorvebex.sdm.tools.fileops.HybridFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One installed app as the app control list shows it. Files that were not found are null.
 */
public final class AppControlObject
{
	public final String packageName;
	public final String label;
	public boolean isSystemApp;
	public boolean isEnabled;
	public boolean isRunning;
	public HybridFile apkFile;
	public HybridFile apkDirectory;
	/**
	 * Boot receiver class -> enabled.
	 */
	public final Map<String, Boolean> onBootReceivers = new HashMap<String, Boolean>();
	/**
	 * Removed on every uninstall, also when data is kept.
	 */
	public final List<DataPath> basePaths = new ArrayList<DataPath>();
	public final List<DataPath> privatePaths = new ArrayList<DataPath>();
	public final List<DataPath> publicPaths = new ArrayList<DataPath>();

	public AppControlObject(String packageName, String label)
	{
		this.packageName = packageName;
		this.label = label;
	}

	public final boolean hasApk()
	{
		return this.apkFile != null;
	}

	/**
	 * The size of the apk, 0 without one.
	 */
	public final long getSize()
	{
		return hasApk() ? this.apkFile.size : 0;
	}
}
