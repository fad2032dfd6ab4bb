/*
 * Builds the app control list and performs its actions. buildItems gathers the installed packages,
 * the running processes, every boot receiver with its effective enabled state, and the folders the
 * owner database gives each package. It then runs a single file search over every candidate path
 * and fills each AppControlObject by looking up the found files by absolute path. Finally it sorts
 * the list by label. The actions run through the package manager, the pm command or busybox shell
 * commands, and update the object or the list in place, so the next showList reflects them.
 */
package eu.lorvebex.sdm.appcontrol;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import eu.lorvebex.sdm.AbstractListWorker;
import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ProcessKiller;
import eu.lorvebex.sdm.tools.fileops.FileSearch;
import eu.lorvebex.sdm.tools.fileops.HybridFile;
import eu.lorvebex.sdm.tools.ownerdb.IndexEntry;
import eu.lorvebex.sdm.tools.ownerdb.IndexItem;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;
import eu.lorvebex.sdm.tools.ownerdb.StorageKind;
import eu.lorvebex.sdm.tools.shell.ShellEscaper;
import eu.lorvebex.sdm.tools.staticshell.StaticShell;
import eu.lorvebex.sdm.tools.staticshell.StaticShellBuilder;

import info.i07bd.i12e4d.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists the installed apps for app control and runs the actions on them: run, kill, export,
 * uninstall, reset, frost and autostart. Each action updates the app's object.
 */
public class AppControlWorker extends AbstractListWorker
{
	/**
	 * pm's answer to enabling or disabling a component, e.g. "Component {pkg/.Boot} new state: disabled".
	 */
	private static final Pattern COMPONENT_STATE = Pattern.compile("\\{(.+)\\} new state: (\\S+)");

	public AppControlWorker(SdmContext core)
	{
		super(core);
		// Notification id 3 and the app control title identify this worker's notifications.
		setIdentity(3, R.string.navigation_label_appcontrol);
	}

	/**
	 * One busybox search finds every app's apk, folders and data, as root where there is root.
	 * Public folders are the app's Android/data and Android/obb folders and the storage folders
	 * the owner database gives the app, with its keeper flags.
	 */
	@Override
	protected final void buildItems()
	{
		PackageManager pm = core.context.getPackageManager();
		// Frosted apps are disabled, and they are listed too.
		List<PackageInfo> packages = core.getAppRepo().getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
		Set<String> running = getRunningPackages();

		Map<String, Map<String, Boolean>> receivers = new HashMap<String, Map<String, Boolean>>();
		// Disabled receivers are queried too, so an app whose autostart is off still lists them
		// and they can be turned back on.
		for (ResolveInfo info : pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.GET_DISABLED_COMPONENTS))
		{
			ActivityInfo receiver = info.activityInfo;
			int state = pm.getComponentEnabledSetting(new ComponentName(receiver.packageName, receiver.name));
			// An explicit ENABLED setting counts as enabled. DEFAULT falls back to the manifest's
			// flag. Any other setting counts as disabled. Example: DEFAULT with receiver.enabled
			// true gives true; DISABLED gives false whatever the manifest says.
			boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && receiver.enabled);
			// Result map: package → (receiver class name → enabled).
			child(receivers, receiver.packageName).put(receiver.name, enabled);
		}

		Map<String, Map<String, Boolean>> ownedFolders = new HashMap<String, Map<String, Boolean>>();
		// Each entry maps a folder below the storage to the packages that own it.
		for (Map.Entry<String, List<IndexEntry>> entry : OwnerDatabase.getInstance(core).getEntries(StorageKind.SDCARD).entrySet())
		{
			for (IndexEntry owner : entry.getValue())
			{
				Map<String, Boolean> folders = child(ownedFolders, owner.packageName);
				// A package may own the same folder through more than one IndexEntry. The stored
				// flag is ORed with every item's keeper flag, so once any item marks the folder a
				// keeper it stays true.
				boolean keeper = Boolean.TRUE.equals(folders.get(entry.getKey()));
				for (IndexItem item : owner.getItems()) keeper |= item.keeper;
				folders.put(entry.getKey(), keeper);
			}
		}

		File storage = Environment.getExternalStorageDirectory();
		File profiles = new File(Environment.getDataDirectory(), "dalvik-cache/profiles");
		FileSearch search = new FileSearch(core);
		for (PackageInfo info : packages)
		{
			ApplicationInfo app = info.applicationInfo;
			// Apps without a sourceDir get no apk paths searched, and their apk fields stay null.
			if (app.sourceDir != null)
			{
				search.addPath(new File(app.sourceDir));
				// The apk's parent folder is searched too, so apkDirectory can be filled below.
				search.addPath(new File(app.sourceDir).getParentFile());
			}
			if (app.dataDir != null) search.addPath(new File(app.dataDir));
			search.addPath(new File(profiles, info.packageName));
			// publicFolders is called again in the second loop with the same inputs, so the same
			// paths are searched here as are looked up there.
			for (String folder : publicFolders(info.packageName, ownedFolders).keySet()) search.addPath(new File(storage, folder));
		}
		Map<String, HybridFile> found = new HashMap<String, HybridFile>();
		try
		{
			// Keys use absolute paths, the same form as the lookups below. A path the search did
			// not return looks up to null. If the search throws partway, found keeps only what was
			// added so far, and the missing files stay null on the objects.
			for (HybridFile file : search.searchRootOnly(true)) found.put(file.file.getAbsolutePath(), file);
		}
		catch (Exception e)
		{
			Logger.warn("SDM:AppControl:Worker", "File search failed: " + e);
		}

		// Mode 2 reports done out of max: here, one step per package.
		setProgressMode(2);
		setProgress(0, packages.size());
		for (PackageInfo info : packages)
		{
			// A cancel stops building. Objects already added stay and are still sorted.
			if (canceled) break;
			ApplicationInfo app = info.applicationInfo;
			AppControlObject obj = new AppControlObject(info.packageName, core.getAppRepo().getLabel(info.packageName));
			setSecondaryText(obj.label);
			obj.isSystemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			int state = pm.getApplicationEnabledSetting(info.packageName);
			// Same rule as for receivers: DEFAULT uses the manifest flag. Any explicit state other
			// than ENABLED, for example disabled by the user, counts as not enabled, which is how
			// frosted apps show.
			obj.isEnabled = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ? app.enabled : state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			obj.isRunning = running.contains(info.packageName);
			if (app.sourceDir != null)
			{
				// A missed apk leaves apkFile null, so hasApk is false and getSize gives 0.
				obj.apkFile = found.get(new File(app.sourceDir).getAbsolutePath());
				obj.apkDirectory = found.get(new File(app.sourceDir).getParentFile().getAbsolutePath());
			}
			if (receivers.containsKey(info.packageName)) obj.onBootReceivers.putAll(receivers.get(info.packageName));
			addPath(obj.basePaths, found.get(new File(profiles, info.packageName).getAbsolutePath()), false);
			if (app.dataDir != null) addPath(obj.privatePaths, found.get(new File(app.dataDir).getAbsolutePath()), false);
			for (Map.Entry<String, Boolean> folder : publicFolders(info.packageName, ownedFolders).entrySet())
			{
				// The keeper flag comes from publicFolders: false for Android/data and Android/obb
				// unless the owner database lists the same folder with a keeper flag.
				addPath(obj.publicPaths, found.get(new File(storage, folder.getKey()).getAbsolutePath()), folder.getValue());
			}
			items.add(obj);
			incrementProgress();
		}
		Collections.sort(items, new Comparator<AppControlObject>()
		{
			@Override
			public int compare(AppControlObject a, AppControlObject b)
			{
				// Case-insensitive, so "camera" and "Clock" sort as c-a before c-l.
				return a.label.compareToIgnoreCase(b.label);
			}
		});
	}

	/**
	 * Get-or-create: returns the inner map for key, first storing an empty one if none is there.
	 */
	private static Map<String, Boolean> child(Map<String, Map<String, Boolean>> map, String key)
	{
		if (!map.containsKey(key)) map.put(key, new HashMap<String, Boolean>());
		return map.get(key);
	}

	/**
	 * Folder below the storage -> keeper.
	 */
	private static Map<String, Boolean> publicFolders(String packageName, Map<String, Map<String, Boolean>> ownedFolders)
	{
		Map<String, Boolean> folders = new LinkedHashMap<String, Boolean>();
		folders.put("Android/data/" + packageName, false);
		folders.put("Android/obb/" + packageName, false);
		// The two defaults go in first. putAll then overrides their false flag when the database
		// has the same folder, and adds the owned folders after them in the database map's order.
		if (ownedFolders.containsKey(packageName)) folders.putAll(ownedFolders.get(packageName));
		return folders;
	}

	private static void addPath(List<DataPath> paths, HybridFile file, boolean keeper)
	{
		if (file != null) paths.add(new DataPath(file, keeper));
	}

	private Set<String> getRunningPackages()
	{
		Set<String> running = new HashSet<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) core.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// A null list is treated as nothing running.
		if (processes != null)
		{
			for (ActivityManager.RunningAppProcessInfo process : processes)
			{
				// Both the process name and its package list are added. A process named with a
				// suffix, such as "pkg:svc", matches no package by name, so its pkgList is what
				// marks the package as running.
				running.add(process.processName);
				if (process.pkgList != null) running.addAll(Arrays.asList(process.pkgList));
			}
		}
		return running;
	}

	/**
	 * Starts the app's launch intent. False when it has none.
	 */
	final boolean run(AppControlObject obj)
	{
		Intent intent = core.context.getPackageManager().getLaunchIntentForPackage(obj.packageName);
		if (intent == null) return false;
		// The intent is started from an application context, not an activity, which requires a new
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		core.context.startActivity(intent);
		return true;
	}

	final void kill(AppControlObject obj)
	{
		ProcessKiller.killApp(obj.packageName, core.context);
		// The running state is read again after the kill rather than assumed to be false.
		obj.isRunning = getRunningPackages().contains(obj.packageName);
	}

	/**
	 * Copies the apk to sdm_export/<package>.apk on the primary storage, with root when the apk
	 * cannot be read otherwise.
	 */
	final boolean export(AppControlObject obj)
	{
		File target = new File(Environment.getExternalStorageDirectory(), "sdm_export/" + obj.packageName + ".apk");
		StaticShellBuilder builder = new StaticShellBuilder();
		// Root is used only when the device has it and the apk is not readable by the app itself.
		builder.setRoot(core.hasRoot() && !obj.apkFile.canRead());
		builder.putEnvironment("BUSYBOX", core.getBusyboxPath());
		// The folder is created, then the file copied; && runs the copy only when mkdir succeeds.
		// Every path is escaped for the shell.
		builder.addCommand("$BUSYBOX mkdir -p " + ShellEscaper.escape(target.getParent()) + " && $BUSYBOX cp " + ShellEscaper.escape(obj.apkFile.file.getAbsolutePath()) + " " + ShellEscaper.escape(target.getAbsolutePath()));
		StaticShell shell = builder.build();
		try
		{
			shell.execute();
		}
		catch (Exception e)
		{
			Logger.warn("SDM:AppControl:Worker", "Export failed: " + e);
			return false;
		}
		// Succeeds only on exit code 0. An exception is logged and reported as false.
		return shell.executor.exitCode == 0;
	}

	/**
	 * With root pm uninstalls the app and it leaves the list. Without root the system asks the
	 * user, and the list is built again later.
	 */
	final void remove(AppControlObject obj, boolean keepData)
	{
		Uninstaller uninstaller = new Uninstaller(core);
		if (core.hasRoot())
		{
			// The object leaves the list only when the uninstall reports success.
			if (uninstaller.uninstall(obj, keepData)) items.remove(obj);
		}
		else
		{
			// The list is left as is; the app stays listed until the next rebuild.
			uninstaller.startUninstall(obj, keepData);
		}
	}

	final boolean reset(AppControlObject obj)
	{
		return new Uninstaller(core).clearApp(obj);
	}

	/**
	 * Disables an enabled app and enables a disabled one; the state is what pm answers.
	 */
	final void frost(AppControlObject obj)
	{
		// Each answer line with "new state: " sets isEnabled: a line ending "new state: disabled"
		// gives false. When pm prints no such line, isEnabled keeps its old value.
		for (String line : pm((obj.isEnabled ? "disable " : "enable ") + ShellEscaper.escape(obj.packageName)))
		{
			if (line.contains("new state: ")) obj.isEnabled = line.trim().endsWith("new state: enabled");
		}
	}

	/**
	 * Disables all boot receivers when any is enabled, else enables them all; each receiver's
	 * state is what pm answers.
	 */
	final void toggleAutostart(AppControlObject obj)
	{
		// Any enabled receiver means disable them all. Example: {A: true, B: false} sends
		// "disable" for both A and B.
		String command = obj.onBootReceivers.containsValue(true) ? "disable " : "enable ";
		List<String> commands = new ArrayList<String>();
		// Each receiver is named as package/class and escaped as one argument.
		for (String receiver : obj.onBootReceivers.keySet()) commands.add(command + ShellEscaper.escape(obj.packageName + "/" + receiver));
		for (String line : pm(commands.toArray(new String[commands.size()])))
		{
			Matcher matcher = COMPONENT_STATE.matcher(line);
			// group(1) such as "pkg/.Boot" is expanded by unflattenFromString into the full class
			// name "pkg.Boot", matching the keys taken from receiver.name. Lines that do not match
			// are skipped.
			ComponentName component = matcher.find() ? ComponentName.unflattenFromString(matcher.group(1)) : null;
			if (component != null && obj.onBootReceivers.containsKey(component.getClassName()))
			{
				// group(2) "enabled" gives true; any other state word gives false.
				obj.onBootReceivers.put(component.getClassName(), matcher.group(2).equals("enabled"));
			}
		}
	}

	/**
	 * Runs pm with each of the arguments, as root where there is root, and returns its output.
	 */
	private List<String> pm(String... arguments)
	{
		List<String> output = new ArrayList<String>();
		StaticShellBuilder builder = new StaticShellBuilder();
		builder.setRoot(core.hasRoot());
		builder.setOutputLines(output);
		// Each argument becomes its own pm command in one shell, and their output lines are
		// collected in order. If execute throws, the failure is logged and the lines collected so
		// far are returned.
		for (String argument : arguments) builder.addCommand("pm " + argument);
		try
		{
			builder.build().execute();
		}
		catch (Exception e)
		{
			Logger.warn("SDM:AppControl:Worker", "pm failed: " + e);
		}
		return output;
	}
}
