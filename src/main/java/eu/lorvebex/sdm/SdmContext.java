package eu.lorvebex.sdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import eu.lorvebex.sdm.excludes.ExcludeManager;
import eu.lorvebex.sdm.tools.AppRepo;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.Statistics;
import eu.lorvebex.sdm.tools.VmType;
import eu.lorvebex.sdm.tools.filesystem.StorageManager2;
import eu.lorvebex.sdm.tools.root.RootManager;
import eu.lorvebex.sdm.tools.staticshell.StaticShell;
import eu.lorvebex.sdm.tools.staticshell.StaticShellBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's core: preferences, root and busybox state, storage and the helpers every part shares.
 * One instance per process, built from the application context.
 */
public final class SdmContext {
	private static final String[] BUSYBOX_LOCATIONS = {"/system/xbin/busybox", "/system/bin/busybox", "/sbin/busybox", "/usr/bin/busybox", "/bin/busybox"};
	private static SdmContext instance;
	private static boolean debugMode, forceMode, systemForceMode;

	public final Context context;
	private Boolean rooted;
	private String binaryInfo;
	private StorageManager2 storage;
	private ExcludeManager excludeManager;
	private AppRepo appRepo;
	private Statistics statistics;
	private RootManager rootManager;

	private SdmContext(Context context) {
		this.context = context;
	}

	public static synchronized SdmContext getInstance(Context context) {
		// A new application context (a new process) gets a new instance.
		if (instance == null || instance.context != context.getApplicationContext()) instance = new SdmContext(context.getApplicationContext());
		return instance;
	}

	/**
	 * Reads the mode flags the static getters report.
	 */
	public final void init() {
		debugMode = getPreferences().getBoolean("debug.mode", false);
		forceMode = getPreferences().getBoolean("advanced.forcemode", false);
		systemForceMode = getPreferences().getBoolean("advanced.systemforcemode", false);
		getTempDirectory().mkdirs();
	}

	public final SharedPreferences getPreferences() {
		return context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * The preference "busybox.path" names a binary; otherwise the first executable of the usual
	 * places is used.
	 */
	public final String getBusyboxPath() {
		String path = getPreferences().getString("busybox.path", null);
		if (path != null) return path;
		for (String location : BUSYBOX_LOCATIONS) {
			if (new File(location).canExecute()) return location;
		}
		return "busybox";
	}

	/**
	 * Root is what the device's su gives: a su shell that reports uid 0. Checked once.
	 */
	public final synchronized boolean hasRoot() {
		if (rooted == null) {
			String id = probe(new StaticShellBuilder().setRoot(true).addCommand("id"));
			rooted = id != null && id.contains("uid=0");
			Logger.info("SDM:SdmContext", "Root:" + rooted);
		}
		return rooted;
	}

	public final String getRootInfo() {
		return "root=" + hasRoot();
	}

	/**
	 * The busybox path and the first line it prints, or null when it does not run or that line
	 * does not name BusyBox.
	 */
	public final synchronized String getBinaryInfo(boolean refresh) {
		if (binaryInfo == null || refresh) {
			String banner = probe(new StaticShellBuilder().putEnvironment("BUSYBOX", getBusyboxPath()).addCommand("$BUSYBOX"));
			binaryInfo = banner == null || !banner.contains("BusyBox") ? null : getBusyboxPath() + ": " + banner;
			Logger.info("SDM:SdmContext", "Busybox:" + binaryInfo);
		}
		return binaryInfo;
	}

	/**
	 * The first line a short shell run prints, or null when it fails or prints nothing.
	 */
	private static String probe(StaticShellBuilder builder) {
		List<String> output = new ArrayList<>();
		StaticShell shell = builder.setOutputLines(output).setTimeout(10000).build();
		try {
			shell.execute();
		} catch (Exception e) {
			Logger.warn("SDM:SdmContext", "Probe failed: " + e);
		}
		return shell.executor.exitCode == 0 && !output.isEmpty() ? output.get(0) : null;
	}

	public final synchronized void setupStorage() {
		storage = new StorageManager2(context, getBusyboxPath());
	}

	public final synchronized StorageManager2 getStorageManager() {
		if (storage == null) setupStorage();
		return storage;
	}

	public final synchronized ExcludeManager getExcludeManager() {
		if (excludeManager == null) excludeManager = new ExcludeManager(this);
		return excludeManager;
	}

	public final synchronized AppRepo getAppRepo() {
		if (appRepo == null) appRepo = new AppRepo(context);
		return appRepo;
	}

	public final synchronized Statistics getStatistics() {
		if (statistics == null) statistics = new Statistics(getPreferences());
		return statistics;
	}

	public final synchronized RootManager getRootManager() {
		if (rootManager == null) rootManager = new RootManager(this);
		return rootManager;
	}

	public final File getDataPath() {
		return Environment.getDataDirectory();
	}

	public final File getTempDirectory() {
		return new File(context.getCacheDir(), "tmp");
	}

	/**
	 * ART reports a VM version of 2 or higher.
	 */
	public final VmType getVmType() {
		String version = System.getProperty("java.vm.version", "1");
		return version.startsWith("0") || version.startsWith("1") ? VmType.DALVIK : VmType.ART;
	}

	public final int getVersion() {
		PackageInfo info = getOwnPackageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public final String getVersionName() {
		PackageInfo info = getOwnPackageInfo();
		return info == null ? null : info.versionName;
	}

	private PackageInfo getOwnPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * pm uninstall -k needs root.
	 */
	public final boolean canUninstallKeepingData() {
		return hasRoot();
	}

	public static boolean isDebugMode() {
		return debugMode;
	}

	public static boolean getForceMode() {
		return forceMode;
	}

	public static boolean getSystemForceMode() {
		return systemForceMode;
	}

	public static boolean isMainThreadCheckEnabled() {
		return debugMode;
	}
}
