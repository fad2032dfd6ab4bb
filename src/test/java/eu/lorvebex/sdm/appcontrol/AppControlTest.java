/*
 * Checks the app control screen end to end. setUp installs four packages in Robolectric's
 * PackageManager with files on disk, opens the screen from the main activity's tool list and finds
 * its fragment. Tests tap a package's row to show its actions and press one. They then settle the
 * service so the work on its pool ends, and check the adapter, the rendered row, the files and the
 * pm commands written to PM_LOG. Root is forced on or off by writing SdmContext's private rooted
 * field through reflection, and it is put back to null after each test.
 */
package eu.lorvebex.sdm.appcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.lorvebex.sdm.AppHarness;
import eu.lorvebex.sdm.SDMMainActivity;
import eu.lorvebex.sdm.SDMService;
import eu.lorvebex.sdm.SdmContext;

import info.i07bd.i12e4d.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppControlTest {
	/**
	 * ALPHA is a launchable running app and BOOT has a boot receiver. SYS is a disabled system app
	 * under system/app, and WHATSAPP has a media folder on external storage.
	 */
	private static final String ALPHA = "com.example.alpha", BOOT = "com.example.boot", SYS = "com.example.sys", WHATSAPP = "com.whatsapp";
	private static final String RECEIVER = BOOT + ".BootReceiver";
	/**
	 * The same bytes fill every file the tests create, so sizes and exports can be compared
	 * against APK.
	 */
	private static final byte[] APK = "PK apk bytes".getBytes();
	/**
	 * Path of the log of pm commands read by pmLog; an environment variable can override the /tmp
	 * default.
	 */
	private static final File PM_LOG = new File(System.getenv().getOrDefault("PM_STUB_LOG", "/tmp/pm-stub.log"));
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;
	private File storage;
	private SDMService service;
	private AppControlActivity activity;
	private AppControlFragment fragment;

	@Before
	public void installAppsAndOpenAppControlFromTheStart() throws Exception {
		// Deleted first so commands logged by an earlier test do not satisfy this one's checks.
		PM_LOG.delete();
		context = SdmContext.getInstance(RuntimeEnvironment.getApplication()).context;
		storage = Environment.getExternalStorageDirectory();
		PackageManager pm = context.getPackageManager();
		install(ALPHA, "Alpha", "data/app", 0);
		ComponentName main = new ComponentName(ALPHA, ALPHA + ".Main");
		// A MAIN/LAUNCHER filter on this activity makes ALPHA launchable for the run action.
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		// A running process named after ALPHA makes it show as running.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				Collections.singletonList(new ActivityManager.RunningAppProcessInfo(ALPHA, 1, new String[]{ALPHA})));

		// A resolved BOOT_COMPLETED receiver in BOOT gives it an on-boot entry.
		ResolveInfo receiver = new ResolveInfo();
		receiver.activityInfo = new ActivityInfo();
		receiver.activityInfo.packageName = BOOT;
		receiver.activityInfo.name = RECEIVER;
		receiver.activityInfo.applicationInfo = install(BOOT, "Boot", "data/app", 0).applicationInfo;
		shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED), receiver);

		install(SYS, "Sys", "system/app", ApplicationInfo.FLAG_SYSTEM);
		// Disabling SYS makes it show as frosted.
		pm.setApplicationEnabledSetting(SYS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		install(WHATSAPP, "WhatsApp", "data/app", 0);
		// A file in a media folder on external storage, which the uninstall test expects to stay.
		Files.write(new File(folder(storage, "WhatsApp/Media"), "x.jpg").toPath(), APK);

		SDMMainActivity start = AppHarness.launch(SDMMainActivity.class, null);
		service = AppHarness.service();
		AppHarness.settle(service);
		// Item 1 of the tool list opens app control; the second settle lets the fragment load its
		// list.
		shadowOf((ListView) start.findViewById(android.R.id.list)).performItemClick(1);
		activity = AppHarness.launch(AppControlActivity.class, shadowOf(start).getNextStartedActivity());
		AppHarness.settle(service);
		fragment = (AppControlFragment) activity.getFragmentManager().findFragmentByTag(AppControlFragment.class.getName());
	}

	@After
	public void checkRootAgain() throws Exception {
		// Puts the rooted field back to null after tests that forced it.
		setRoot(null);
	}

	private PackageInfo install(String pkg, String label, String apkFolder, int flags) throws IOException {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		// Each app gets tmp/<apkFolder>/<pkg>/base.apk and a data folder under tmp/data/data. On
		// external storage it gets Android/data/<pkg>/cache.bin and an empty Android/obb/<pkg>.
		// For ALPHA these show as one private path and two public ones.
		File apk = new File(folder(tmp.getRoot(), apkFolder + "/" + pkg), "base.apk");
		Files.write(apk.toPath(), APK);
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.dataDir = folder(tmp.getRoot(), "data/data/" + pkg).getPath();
		Files.write(new File(folder(storage, "Android/data/" + pkg), "cache.bin").toPath(), APK);
		folder(storage, "Android/obb/" + pkg);
		shadowOf(context.getPackageManager()).installPackage(info);
		return info;
	}

	private static File folder(File parent, String path) {
		File folder = new File(parent, path);
		folder.mkdirs();
		return folder;
	}

	private static void setRoot(Boolean root) throws Exception {
		Field rooted = SdmContext.class.getDeclaredField("rooted");
		rooted.setAccessible(true);
		// setAccessible is needed because the field is private. The field takes null, so it holds
		// an object rather than a primitive boolean.
		rooted.set(SdmContext.getInstance(RuntimeEnvironment.getApplication()), root);
	}

	private AppControlObject app(String pkg) {
		// Returns null when the package is no longer among the adapter's items, which is how
		// removal is checked.
		for (AppControlObject obj : fragment.adapter.items) {
			if (obj.packageName.equals(pkg)) return obj;
		}
		return null;
	}

	/** Taps the app's row and returns the row as the adapter shows it then. */
	private View row(String pkg) {
		int position = fragment.adapter.displayedItems.indexOf(app(pkg));
		// The item click with a null view selects the row; getView then renders it afresh, with
		// the actions the tap opened.
		fragment.listView.performItemClick(null, position, position);
		return fragment.adapter.getView(position, null, fragment.listView);
	}

	private void click(String pkg, int action) {
		row(pkg).findViewById(action).performClick();
		// Settling waits for the action's work on the service pool before the test checks its
		// effects.
		AppHarness.settle(service);
	}

	private static String pmLog() throws IOException {
		// Reads as empty when no command was logged since the file was deleted.
		return PM_LOG.exists() ? new String(Files.readAllBytes(PM_LOG.toPath())) : "";
	}

	private static int visibility(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	@Test
	public void listShowsTheAppsWithTheirFlagsAndTheFilterNarrowsIt() throws Exception {
		AppControlObject alpha = app(ALPHA), boot = app(BOOT), sys = app(SYS);
		assertEquals("Alpha", alpha.label);
		assertTrue(alpha.isRunning && alpha.isEnabled && !alpha.isSystemApp);
		// The app's size equals the byte count of APK.
		assertEquals(APK.length, alpha.getSize());
		assertEquals(1, alpha.privatePaths.size());
		assertEquals(2, alpha.publicPaths.size());
		assertEquals(Collections.singletonMap(RECEIVER, true), boot.onBootReceivers);
		assertTrue(sys.isSystemApp && !sys.isEnabled && !sys.isRunning);

		View row = row(SYS);
		assertEquals(View.VISIBLE, visibility(row, R.id.tv_systempackage));
		assertEquals(View.VISIBLE, visibility(row, R.id.tv_frosted));
		assertEquals(View.GONE, visibility(row, R.id.tv_running));
		// ll_actions is visible because row() tapped the row before rendering it.
		assertEquals(View.VISIBLE, visibility(row, R.id.ll_actions));
		assertEquals(View.VISIBLE, visibility(row(ALPHA), R.id.tv_running));
		assertEquals(View.VISIBLE, visibility(row(BOOT), R.id.tv_on_boot));

		// Uppercase "BOOT" still matches only com.example.boot, so matching ignores case. The loop
		// idles the main looper up to 100 times, 20 ms apart, until the filtered count is 1.
		fragment.filterText.setText("BOOT");
		for (int i = 0; i < 100 && fragment.adapter.getCount() != 1; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Collections.singletonList(boot), fragment.adapter.displayedItems);
	}

	@Test
	public void runKillAndExport() throws Exception {
		click(ALPHA, R.id.tv_action_run);
		// Run starts ALPHA's launcher activity.
		assertEquals(ALPHA, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

		click(ALPHA, R.id.tv_action_kill);
		// Kill goes through ActivityManager, whose shadow records the package.
		assertEquals(ALPHA, shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());

		click(ALPHA, R.id.tv_action_export);
		// Export copies the APK byte for byte to sdm_export/<pkg>.apk on external storage.
		assertArrayEquals(APK, Files.readAllBytes(new File(storage, "sdm_export/" + ALPHA + ".apk").toPath()));
	}

	@Test
	public void uninstallDeletesTheLeftoversButKeepersAndKeepingDataKeepsTheData() throws Exception {
		// Both run at once on the pool: the uninstaller waits before it calls pm.
		row(WHATSAPP).findViewById(R.id.tv_action_remove).performClick();
		// Both actions are pressed before a single settle, so both removals run at the same time.
		row(BOOT).findViewById(R.id.tv_action_remove_keep).performClick();
		AppHarness.settle(service);

		assertTrue(pmLog().contains("uninstall " + WHATSAPP + "\n"));
		// -k keeps the app's data, which is why BOOT's data folder and cache.bin stay below.
		assertTrue(pmLog().contains("uninstall -k " + BOOT + "\n"));
		assertFalse(new File(tmp.getRoot(), "data/data/" + WHATSAPP).exists());
		assertFalse(new File(storage, "Android/data/" + WHATSAPP).exists());
		// A keeper of the shipped owner database stays.
		assertTrue(new File(storage, "WhatsApp/Media/x.jpg").exists());
		assertTrue(new File(tmp.getRoot(), "data/data/" + BOOT).exists());
		assertTrue(new File(storage, "Android/data/" + BOOT + "/cache.bin").exists());
		assertNull(app(WHATSAPP));
		assertNull(app(BOOT));
	}

	@Test
	public void withoutRootSystemAppsUnderSystemStayAndOthersGoThroughTheSystemDialog() throws Exception {
		// Rendered while root is still on; this view is pressed again after root comes back.
		View rooted = row(SYS);
		setRoot(false);
		// With rooted false the SYS row offers no removal: remove is disabled and reads
		// not_possible, and the keep, reset and froster actions are gone.
		View plain = row(SYS);
		TextView remove = (TextView) plain.findViewById(R.id.tv_action_remove);
		assertFalse(remove.isEnabled());
		assertEquals(activity.getString(R.string.not_possible), remove.getText().toString());
		for (int id : new int[]{R.id.tv_action_remove_keep, R.id.tv_action_reset, R.id.tv_action_froster}) {
			assertEquals(View.GONE, visibility(plain, id));
		}

		// Without root, ALPHA is not removed through pm; the system uninstall screen is started
		// for its package URI.
		click(ALPHA, R.id.tv_action_remove);
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
		assertEquals("package:" + ALPHA, uninstall.getDataString());
		assertEquals("", pmLog());
		// The user has not confirmed yet, so the app's data stays.
		assertTrue(new File(storage, "Android/data/" + ALPHA + "/cache.bin").exists());

		setRoot(true);
		// The row rendered under root keeps remove enabled. Pressing it now removes SYS through pm
		// and deletes its system/app folder.
		assertTrue(rooted.findViewById(R.id.tv_action_remove).isEnabled());
		rooted.findViewById(R.id.tv_action_remove).performClick();
		AppHarness.settle(service);
		assertTrue(pmLog().contains("uninstall " + SYS + "\n"));
		assertFalse(new File(tmp.getRoot(), "system/app/" + SYS).exists());
	}

	@Test
	public void resetClearsTheAppAndItsPublicData() throws Exception {
		// Reset sends pm clear. The private data folder still exists afterwards, while the public
		// Android/data folder is deleted.
		click(ALPHA, R.id.tv_action_reset);
		assertTrue(pmLog().contains("clear " + ALPHA + "\n"));
		assertTrue(new File(tmp.getRoot(), "data/data/" + ALPHA).exists());
		assertFalse(new File(storage, "Android/data/" + ALPHA).exists());
	}

	@Test
	public void frostAndAutostartToggleThroughPm() throws Exception {
		// The first press disables ALPHA through pm, after which the row shows it as frosted and
		// the action reads defrost_app.
		click(ALPHA, R.id.tv_action_froster);
		assertTrue(pmLog().contains("disable " + ALPHA + "\n"));
		View row = row(ALPHA);
		assertEquals(View.VISIBLE, visibility(row, R.id.tv_frosted));
		assertEquals(activity.getString(R.string.defrost_app), ((TextView) row.findViewById(R.id.tv_action_froster)).getText().toString());
		// A second press enables it again.
		click(ALPHA, R.id.tv_action_froster);
		assertTrue(pmLog().contains("enable " + ALPHA + "\n"));
		assertTrue(app(ALPHA).isEnabled);

		// The autostart action disables only the boot receiver component, written as
		// package/class, and the on-boot label turns primary_light.
		click(BOOT, R.id.tv_action_autostart);
		assertTrue(pmLog().contains("disable " + BOOT + "/" + RECEIVER + "\n"));
		assertEquals(activity.getResources().getColor(R.color.primary_light), ((TextView) row(BOOT).findViewById(R.id.tv_on_boot)).getCurrentTextColor());
	}
}
