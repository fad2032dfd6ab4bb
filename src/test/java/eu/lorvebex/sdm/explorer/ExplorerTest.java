/*
 * Tests the file explorer on a temporary folder registered as the primary public volume. setUp
 * writes the tree, launches the main activity, waits for the service, installs two packages, saves
 * the folder as the explorer's path and keeps the intent that the main list's first row starts.
 * Most tests open ExplorerActivity with that intent and use helpers that pick rows by name, click
 * menu items, answer the input dialog and return the latest toast, each settling the service
 * before the result is read. The last tests call OwnerResearch, ExplorerWorker and FileSearch
 * directly.
 */
package eu.lorvebex.sdm.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import eu.lorvebex.sdm.AppHarness;
import eu.lorvebex.sdm.SDMMainActivity;
import eu.lorvebex.sdm.SDMService;
import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.DirectoryHistory;
import eu.lorvebex.sdm.tools.fileops.FileSearch;
import eu.lorvebex.sdm.tools.fileops.HybridFile;
import eu.lorvebex.sdm.tools.filesystem.FileSystem;
import eu.lorvebex.sdm.tools.filesystem.StorageType;
import eu.lorvebex.sdm.tools.filesystem.VolumeType;
import eu.lorvebex.sdm.tools.ownerresearch.LocationType;
import eu.lorvebex.sdm.tools.ownerresearch.Owner;
import eu.lorvebex.sdm.tools.ownerresearch.OwnerInfo;
import eu.lorvebex.sdm.tools.ownerresearch.OwnerResearch;

import info.i07bd.i12e4d.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The explorer opened from the app's start on a public volume made for the run: the folder
 * "a dir" with a 500-byte file, "b x:y.txt" (5 bytes, 640), "C.txt" (1000 bytes), WhatsApp
 * (known to the owner database) and Android/data of an installed package.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
	/**
	 * Its Android/data folder is written in setUp and the package is installed, so owner lookups
	 * for that folder find an app.
	 */
	static final String OWNED = "com.example.owned";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File root;
	SdmContext sdm;
	SDMService service;
	Intent explorerIntent;
	ExplorerActivity activity;
	ListView list;
	/**
	 * Set only by the delete test, which mounts a tmpfs there; unmount undoes that mount after
	 * each test.
	 */
	File locked;

	@Before
	public void startTheAppOnAVolumeMadeForTheRun() throws Exception {
		root = tmp.getRoot();
		write("a dir/inner.txt", 500);
		write("b x:y.txt", 5);
		Files.setPosixFilePermissions(new File(root, "b x:y.txt").toPath(), PosixFilePermissions.fromString("rw-r-----"));
		write("C.txt", 1000);
		new File(root, "WhatsApp/Media").mkdirs();
		write("Android/data/" + OWNED + "/cache.bin", 10);
		SDMMainActivity main = AppHarness.launch(SDMMainActivity.class, null);
		service = AppHarness.service();
		AppHarness.settle(service);
		sdm = SdmContext.getInstance(main);
		install(OWNED, "Owned App", "/data/app/" + OWNED + "/base.apk");
		// The /system/priv-app source dir lets owner research map any path below it back to
		// com.example.sys.
		install("com.example.sys", "Sys", "/system/priv-app/Sys/Sys.apk");
		FileSystem volume = new FileSystem();
		volume.mountPoint = root;
		volume.location = VolumeType.PRIMARY;
		volume.securityType = StorageType.PUBLIC;
		volume.options.add("rw");
		// Adding the folder to the storage manager's file systems, as a primary public volume
		// mounted rw, puts it in the app's storage view.
		sdm.getStorageManager().fileSystems.add(volume);
		sdm.getPreferences().edit().putString("explorer.savedPath", root.getPath()).commit();
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		// Row 0 of the main list starts the explorer; its intent is kept so open() can launch a
		// fresh activity each time.
		explorerIntent = shadowOf(main).getNextStartedActivity();
	}

	@After
	public void unmount() throws Exception {
		if (locked != null) new ProcessBuilder("umount", locked.getPath()).start().waitFor();
	}

	void write(String path, int size) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
	}

	void install(String pkg, String label, String sourceDir) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = sourceDir;
		shadowOf(sdm.context.getPackageManager()).installPackage(info);
	}

	void open() {
		activity = AppHarness.launch(ExplorerActivity.class, explorerIntent);
		AppHarness.settle(service);
		list = (ListView) activity.findViewById(android.R.id.list);
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) names.add(((ExplorerObject) list.getItemAtPosition(i)).file.getName());
		return names;
	}

	/** The line shown for the name: its details and owners. */
	String line(String name) {
		// Builds the row for the name's position straight from the adapter, then joins the details
		// and owner text with a bar; with no owner known, the line ends in the bar.
		View view = list.getAdapter().getView(names().indexOf(name), null, list);
		return ((TextView) view.findViewById(R.id.tv_details)).getText() + "|" + ((TextView) view.findViewById(R.id.tv_owner)).getText();
	}

	void tap(String name) {
		shadowOf(list).performItemClick(names().indexOf(name));
		AppHarness.settle(service);
	}

	String act(int menuId, String... selected) {
		// Rows are checked by position before the menu click so the action sees them as the
		// selection; with no names, nothing new is checked, as for up and paste.
		for (String name : selected) list.setItemChecked(names().indexOf(name), true);
		shadowOf(activity).clickMenuItem(menuId);
		AppHarness.settle(service);
		// The result is the newest toast's text, such as "2 of 2 done" or "Failed: 0 of 1 done".
		return ShadowToast.getTextOfLatestToast();
	}

	String answer(String text, boolean recursive) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_input)).setText(text);
		((CheckBox) dialog.findViewById(R.id.cb_recursive)).setChecked(recursive);
		// Both inputs are filled before the positive button is pressed; only the second chmod
		// passes true for the recursive box.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.settle(service);
		return ShadowToast.getTextOfLatestToast();
	}

	String size(long bytes) {
		return Formatter.formatFileSize(activity, bytes);
	}

	@Test
	public void browseListsSortsAndCachesWithOwnersAndSpace() throws Exception {
		open();
		// Windows, the default: folders first, each part by name.
		assertEquals(Arrays.asList("a dir", "Android", "WhatsApp", "b x:y.txt", "C.txt"), names());
		assertTrue(((ExplorerObject) list.getItemAtPosition(0)).isDirectory());
		// Details are the mode, the formatted size and NORMAL, two spaces apart; nothing follows
		// the bar because no owner is known.
		assertEquals("-rw-r-----  " + size(5) + "  NORMAL|", line("b x:y.txt"));
		assertEquals("WhatsApp", line("WhatsApp").split("\\|")[1]);
		ExplorerWorker worker = (ExplorerWorker) service.getWorker(ExplorerWorker.class);
		assertEquals(root.getTotalSpace(), worker.totalSpace);
		// Free space is compared only within 200 MB, since the disk's free space can change
		// between the worker's read and this one.
		assertEquals(root.getUsableSpace(), worker.freeSpace, 200e6);
		assertEquals(activity.getString(R.string.explorer_space, size(worker.freeSpace), size(worker.totalSpace)),
				((TextView) activity.findViewById(R.id.tv_space)).getText().toString());

		// Written after the first listing, so the history check further down can tell a stored
		// listing from a fresh read.
		write("new.txt", 1);
		tap("Android");
		tap("data");
		// Inside Android/data, the owned package's folder shows its app label as owner.
		assertTrue(line(OWNED).endsWith("|Owned App"));
		act(R.id.menu_up);
		assertEquals(new File(root, "Android").getPath(), ((TextView) activity.findViewById(R.id.tv_path)).getText().toString());
		act(R.id.menu_up);
		// Served from history: the file made after the first listing is not there.
		assertFalse(names().contains("new.txt"));

		// Opening the explorer again reads the shown directory afresh, in the mode set.
		sdm.getPreferences().edit().putString("explorer.sortmode", "Alphabetical").commit();
		open();
		// Alphabetical mixes folders and files in one name order that ignores case, and the fresh
		// read now includes new.txt.
		assertEquals(Arrays.asList("a dir", "Android", "b x:y.txt", "C.txt", "new.txt", "WhatsApp"), names());
		sdm.getPreferences().edit().putString("explorer.sortmode", "Linux").commit();
		open();
		// Linux mode keeps the order that File.list returns, so the expected list is read from the
		// folder itself.
		assertEquals(Arrays.asList(root.list()), names());
	}

	@Test
	public void deleteRemovesTheSelectionAndReportsAFailure() throws Exception {
		locked = new File(root, "locked");
		locked.mkdir();
		// The command must exit 0; it leaves file f on a tmpfs remounted read-only, so deleting
		// locked cannot succeed.
		assertEquals(0, new ProcessBuilder("sh", "-c", "mount -t tmpfs tmpfs '" + locked + "' && touch '" + locked + "/f' && mount -o remount,ro '" + locked + "'").start().waitFor());
		open();
		assertEquals("2 of 2 done", act(R.id.menu_delete, "a dir", "C.txt"));
		assertFalse(new File(root, "a dir").exists() || new File(root, "C.txt").exists());
		assertEquals(Arrays.asList("Android", "locked", "WhatsApp", "b x:y.txt"), names());
		// A failed item makes the toast start with Failed and is not counted as done.
		assertEquals("Failed: 0 of 1 done", act(R.id.menu_delete, "locked"));
		assertTrue(new File(locked, "f").exists());
	}

	@Test
	public void copyOrCutThenPasteIntoTheCurrentDirectory() throws Exception {
		new File(root, "dest").mkdir();
		open();
		// Nothing is copied until paste; tapping dest makes it the current directory that receives
		// the items.
		act(R.id.menu_copy, "a dir", "C.txt");
		tap("dest");
		assertEquals("2 of 2 done", act(R.id.menu_paste));
		assertEquals(Arrays.asList("a dir", "C.txt"), names());
		assertEquals(500, new File(root, "dest/a dir/inner.txt").length());
		assertTrue(new File(root, "C.txt").exists());
		act(R.id.menu_up);
		act(R.id.menu_cut, "b x:y.txt");
		tap("dest");
		assertEquals("1 of 1 done", act(R.id.menu_paste));
		assertTrue(new File(root, "dest/b x:y.txt").exists());
		assertFalse(new File(root, "b x:y.txt").exists());
	}

	@Test
	public void chmodSetsTheModeIntoFoldersAndRefusesAShortMode() throws Exception {
		open();
		Object mode = Files.getPosixFilePermissions(new File(root, "C.txt").toPath());
		act(R.id.menu_chmod, "C.txt");
		// A three-digit mode is refused and the file's permissions stay as they were; the
		// ten-character form below is accepted.
		assertEquals("Failed: 0 of 1 done", answer("755", false));
		assertEquals(mode, Files.getPosixFilePermissions(new File(root, "C.txt").toPath()));
		act(R.id.menu_chmod, "a dir", "C.txt");
		assertEquals("2 of 2 done", answer("-rwx------", true));
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, "a dir/inner.txt").toPath())));
		assertTrue(line("C.txt").startsWith("-rwx------"));
	}

	@Test
	public void renameRefusesAnExistingTarget() throws Exception {
		open();
		act(R.id.menu_rename, "C.txt");
		assertEquals("1 of 1 done", answer("D.txt", false));
		assertTrue(names().contains("D.txt") && new File(root, "D.txt").exists() && !new File(root, "C.txt").exists());
		act(R.id.menu_rename, "D.txt");
		// Renaming onto an existing name fails, and both files keep their sizes, so neither was
		// overwritten.
		assertEquals("Failed: 0 of 1 done", answer("b x:y.txt", false));
		assertEquals(1000, new File(root, "D.txt").length());
		assertEquals(5, new File(root, "b x:y.txt").length());
	}

	@Test
	public void sizeAddsUpTheSelection() {
		open();
		// The 500 bytes from the file in a dir plus the 1000 of C.txt give exactly 1500, so the
		// folder's own size is not added.
		assertEquals("Size: " + size(1500), act(R.id.menu_size, "a dir", "C.txt"));
	}

	@Test
	public void processorsLocateFilesAndFindTheirOwners() {
		OwnerResearch research = new OwnerResearch(sdm);
		String sd = root.getPath(), data = sdm.getDataPath() + "/data/";
		assertOwners(research, sd + "/Android/data/" + OWNED + "/files/x", LocationType.PUBLIC_DATA, sd + "/Android/data/", OWNED);
		assertOwners(research, sd + "/Android/obb/" + OWNED + "/main.obb", LocationType.PUBLIC_OBB, sd + "/Android/obb/", OWNED);
		// Not installed: no owner.
		assertOwners(research, sd + "/Android/data/com.example.gone", LocationType.PUBLIC_DATA, sd + "/Android/data/");
		assertOwners(research, data + OWNED + "/cache", LocationType.PRIVATE_DATA, data, OWNED);
		assertOwners(research, "/system/priv-app/Sys/lib/arm/x.so", LocationType.SYSTEM_APP, "/system/priv-app/", "com.example.sys");
		assertOwners(research, "/proc/1", LocationType.UNKNOWN, "");
		// From the owner database, walking up to the nearest known folder.
		assertOwners(research, sd + "/WhatsApp/Media/x.jpg", LocationType.SDCARD, sd + "/", "com.whatsapp");
		// keeper is true for the database match and false for an unknown folder such as Telegram.
		assertTrue(research.research(new File(sd, "WhatsApp/Media/x.jpg")).extras.getBoolean("keeper"));
		assertFalse(research.research(new File(sd, "Telegram/x")).extras.getBoolean("keeper"));
		// A 64-bit x86 device keeps its dex files under dalvik-cache/x86_64.
		ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
		File dex = new File(Environment.getDataDirectory(), "dalvik-cache/x86_64/data@app@x.apk@classes.dex");
		assertEquals(LocationType.DALVIK_DEX, research.research(dex).location.type);
	}

	/**
	 * Checks location type and prefix, then the owners' package names in the order research
	 * returned them; giving no owners means an empty list is expected.
	 */
	void assertOwners(OwnerResearch research, String path, LocationType type, String prefix, String... owners) {
		OwnerInfo info = research.research(new File(path));
		assertEquals(type, info.location.type);
		assertEquals(prefix, info.location.prefix);
		List<String> found = new ArrayList<>();
		for (Owner owner : info.owners) found.add(owner.packageName);
		assertEquals(Arrays.asList(owners), found);
	}

	@Test
	public void historyServesAnOlderListingForThirteenSecondsThenReadsItAgain() throws Exception {
		ExplorerWorker worker = new ExplorerWorker(sdm);
		// history is private, so reflection fetches the worker's DirectoryHistory to age its
		// entries by hand.
		Field field = ExplorerWorker.class.getDeclaredField("history");
		field.setAccessible(true);
		DirectoryHistory history = (DirectoryHistory) field.get(worker);
		File dir = new File(root, "a dir");
		cd(worker, dir);
		cd(worker, root);
		write("a dir/late.txt", 1);
		((HistoryEntry) history.get(dir.getPath())).time = System.currentTimeMillis() - 12000;
		assertFalse(cd(worker, dir).contains("late.txt"));
		cd(worker, root);
		((HistoryEntry) history.get(dir.getPath())).time = System.currentTimeMillis() - 14000;
		assertTrue(cd(worker, dir).contains("late.txt"));
	}

	/**
	 * Sets the directory and rebuilds the worker's items directly, with no activity or service,
	 * and returns their names in order.
	 */
	List<String> cd(ExplorerWorker worker, File dir) {
		worker.currentDir = dir;
		worker.rebuild();
		List<String> names = new ArrayList<>();
		for (Object object : worker.getItems()) names.add(((ExplorerObject) object).file.getName());
		return names;
	}

	@Test
	public void statLinesKeepNamesWithSpacesAndColons() {
		// Ten colon-separated fields come before the path, and the path keeps its own space and
		// colon in the result.
		HybridFile file = FileSearch.parseLine("640:regular file:2049:12:0:0:5:4096:8:1500:/sd/b x:y.txt");
		assertEquals("/sd/b x:y.txt", file.file.getPath());
		// Mode 640 becomes -rw-r-----, and the seventh field, 5, is the size.
		assertEquals("-rw-r-----", file.getPermissions());
		assertEquals(5L, (long) file.size);
		HybridFile link = FileSearch.parseLinkLine("777:symbolic link:2049:13:0:0:5:4096:0:1500:'/sd/l n' -> 'x: y'");
		assertEquals("/sd/l n", link.file.getPath());
		// The relative target x: y is resolved against the link's folder, /sd.
		assertEquals("/sd/x: y", link.linkTarget.getPath());
		// parseLine gives null for the symbolic link line that parseLinkLine accepts.
		assertNull(FileSearch.parseLine("777:symbolic link:2049:13:0:0:5:4096:0:1500:'/sd/l n' -> 'x: y'"));
	}
}
