/*
 * Checks how read-only tmpfs volumes are mapped to document-tree grants through
 * LollipopAskForStorageAccessActivity. Each test mounts its volumes with mountReadOnly, and the
 * @After method unmounts them. pick taps a listed volume, checks that a tree picker is started and
 * feeds back a result. entry reads back the file system behind a row to see which tree was kept.
 * The tests also cover the service side: the core pool size is 1 while the screen is open, and
 * closing the screen wakes what waits on service.baseLock.
 */
package eu.lorvebex.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.lorvebex.sdm.tools.filesystem.FileSystem;
import eu.lorvebex.sdm.tools.filesystem.StorageManager2;

import info.i07bd.i12e4d.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Read-only public volumes are real tmpfs mounts (this needs root) at paths StorageManager2 lists
 * as secondary storage: "sd" and "sdcard2" under the external storage directory.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {
	private final List<File> mounts = new ArrayList<>();

	private File mountReadOnly(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		// A non-zero exit code from mount fails the test at once; inheritIO puts mount's messages
		// in the test output.
		assertEquals(0, new ProcessBuilder("mount", "-t", "tmpfs", "-o", "ro", "tmpfs", dir.getPath()).inheritIO().start().waitFor());
		mounts.add(dir);
		return dir;
	}

	@After
	public void unmount() throws Exception {
		// Exit codes are not checked here, and folders are unmounted in the order they were
		// mounted.
		for (File dir : mounts) new ProcessBuilder("umount", dir.getPath()).inheritIO().start().waitFor();
	}

	// A tree as the system picker hands it back
	private static Uri tree(String volumeId) {
		// Builds a content URI like the one the tree picker returns: the volume id followed by the
		// percent-encoded colon, for example .../tree/sd%3A for "sd".
		return Uri.parse("content://com.android.externalstorage.documents/tree/" + volumeId + "%3A");
	}

	private static void pick(LollipopAskForStorageAccessActivity activity, int position, int resultCode, Uri tree) {
		shadowOf((ListView) activity.findViewById(R.id.lv_protectedstorage)).performItemClick(position);
		// The click must start an OPEN_DOCUMENT_TREE picker for result. That intent is then
		// answered with the given result code.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", picker.getAction());
		// A null tree sends back no data intent at all, as a cancelled picker does.
		shadowOf(activity).receiveResult(picker, resultCode, tree == null ? null : new Intent().setData(tree));
	}

	private static FileSystem entry(LollipopAskForStorageAccessActivity activity, int position) {
		return ((StorageEntry) ((ListView) activity.findViewById(R.id.lv_protectedstorage)).getItemAtPosition(position)).fileSystem;
	}

	private static FileSystem find(StorageManager2 storage, File mountPoint) {
		// Matches by mount point and returns null when no file system sits there; the cast is
		// unchecked.
		for (FileSystem fileSystem : (List<FileSystem>) storage.fileSystems) if (fileSystem.mountPoint.equals(mountPoint)) return fileSystem;
		return null;
	}

	@Test
	public void startAsksForTheReadOnlyVolumeKeepsItsTreeAndDoneFreesThePool() throws Exception {
		File sd = mountReadOnly("sd");
		AppHarness.launch(SDMMainActivity.class, null);
		SDMService service = AppHarness.service();
		Intent prompt = null;
		// Polls every 100 ms for up to 600 tries, about a minute, for the activity that base init
		// starts from the application.
		for (int i = 0; i < 600 && prompt == null; i++) {
			Thread.sleep(100);
			prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(LollipopAskForStorageAccessActivity.class.getName(), prompt.getComponent().getClassName());
		LollipopAskForStorageAccessActivity activity = AppHarness.launch(LollipopAskForStorageAccessActivity.class, prompt);
		ListView list = (ListView) activity.findViewById(R.id.lv_protectedstorage);
		assertEquals(1, list.getCount());
		assertEquals("sd", ((StorageEntry) list.getItemAtPosition(0)).label);
		// Base init holds the one pool thread while the screen is open.
		assertEquals(1, service.getExecutor().getCorePoolSize());

		pick(activity, 0, Activity.RESULT_OK, tree("sd"));
		// The tree for the same volume is kept on that row's file system.
		assertEquals(tree("sd"), entry(activity, 0).documentsProviderUri);
		// The only volume is mapped, so the box goes.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.cb_dontshowagain).getVisibility());

		activity.findViewById(R.id.bt_done).performClick();
		assertTrue(activity.isFinishing());
		AppHarness.settle(service);
		// After Done the pool widens again to the service's workerCount.
		assertEquals(service.workerCount, service.getExecutor().getCorePoolSize());
		// The box was never checked, so the preference stays false.
		assertFalse(activity.getSharedPreferences("global_preferences", 0).getBoolean("storage.mapper.dontshowagain", false));
		// The next detection finds the grant and maps the volume by itself.
		assertEquals(tree("sd"), find(new StorageManager2(activity, SdmContext.getInstance(activity).getBusyboxPath()), sd).documentsProviderUri);
	}

	@Test
	public void cancelledOrWrongTreesLeaveTheVolumeListedUntilEveryOneIsMapped() throws Exception {
		mountReadOnly("sd");
		mountReadOnly("sdcard2");
		// Storage is set up directly, so the screen is launched with an empty intent instead of
		// waiting for base init.
		SdmContext.getInstance(RuntimeEnvironment.getApplication()).setupStorage();
		LollipopAskForStorageAccessActivity activity = AppHarness.launch(LollipopAskForStorageAccessActivity.class, new Intent());
		CheckBox box = (CheckBox) activity.findViewById(R.id.cb_dontshowagain);
		box.setChecked(true);
		// Row 0 is sd and row 1 is sdcard2, as the accepted picks below show.
		assertEquals(2, ((ListView) activity.findViewById(R.id.lv_protectedstorage)).getCount());

		pick(activity, 0, Activity.RESULT_CANCELED, null);
		assertNull(entry(activity, 0).documentsProviderUri);

		// A tree of the other volume is released, not kept.
		activity.getContentResolver().takePersistableUriPermission(tree("sdcard2"), 3);
		pick(activity, 0, Activity.RESULT_OK, tree("sdcard2"));
		assertNull(entry(activity, 0).documentsProviderUri);
		assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());

		// With sdcard2 still unmapped, the don't-show-again box stays shown and keeps its check.
		pick(activity, 0, Activity.RESULT_OK, tree("sd"));
		assertEquals(tree("sd"), entry(activity, 0).documentsProviderUri);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.isChecked());

		// Once every volume has a tree, the box is hidden and unchecked.
		pick(activity, 1, Activity.RESULT_OK, tree("sdcard2"));
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertFalse(box.isChecked());
	}

	@Test
	public void closingWakesTheWaitingPoolThreadAndSavesDontShowAgain() throws Exception {
		mountReadOnly("sd");
		SdmContext.getInstance(RuntimeEnvironment.getApplication()).setupStorage();
		SDMService service = AppHarness.service();
		// The latch counts down only after wait returns, so reaching it proves the waiter was
		// woken.
		CountDownLatch woken = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			synchronized (service.baseLock) {
				try {
					service.baseLock.wait();
					woken.countDown();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		// The loop below waits until the thread is in WAITING, so a notify sent on close cannot
		// come before the wait begins.
		waiter.start();
		while (waiter.getState() != Thread.State.WAITING) Thread.sleep(10);

		// setup runs create, start and resume, and idling the main looper then runs what those
		// steps posted.
		ActivityController<LollipopAskForStorageAccessActivity> controller = Robolectric.buildActivity(LollipopAskForStorageAccessActivity.class, new Intent()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		LollipopAskForStorageAccessActivity activity = controller.get();
		((CheckBox) activity.findViewById(R.id.cb_dontshowagain)).setChecked(true);
		// Closing through pause, stop and destroy both saves the checked box and notifies
		// baseLock.
		controller.pause().stop().destroy();
		assertTrue(woken.await(10, TimeUnit.SECONDS));
		assertTrue(activity.getSharedPreferences("global_preferences", 0).getBoolean("storage.mapper.dontshowagain", false));
	}
}
