/*
 * Exercises HybridDeleter, DocumentFileDeleter and DeleterManager on files in a temporary folder,
 * turning each target into HybridFile entries through FileSearch before deleting. The root test
 * mounts a read-only tmpfs under external storage, and unmount after each test removes that mount
 * when one was made.
 */
package eu.lorvebex.sdm.tools.fileops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import eu.lorvebex.sdm.SdmContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Deleting through the shell: counted bytes, rmdir, echo instead of rm, and root on a read-only volume. */
@RunWith(RobolectricTestRunner.class)
public class DeleterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private SdmContext sdm;
	private File volume;

	@Before
	public void setUp() {
		sdm = SdmContext.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void unmount() throws Exception {
		if (volume != null) new ProcessBuilder("umount", volume.getPath()).start().waitFor();
	}

	/**
	 * Creates a zero-filled file of the given size with its parent folders, so byte counts are
	 * known in advance.
	 */
	private File file(String path, int size) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	private List<HybridFile> listed(File file) {
		FileSearch search = new FileSearch(sdm);
		search.addPath(file);
		// Runs a FileSearch on just this path and returns the HybridFile entries that the deleters
		// take.
		return search.searchRootOnly(false);
	}

	@Test
	public void hybridDeleterCountsWhatItRemoves() throws Exception {
		file("dir/a", 100);
		file("dir/sub/b", 2048);
		File dir = new File(tmp.getRoot(), "dir");
		HybridDeleter deleter = new HybridDeleter(sdm, false);
		// rmdir leaves a folder with content, and nothing is counted.
		assertEquals(-1, deleter.delete(listed(dir), false).bytes);
		assertTrue(dir.exists());
		// Not a real delete: echo stands in for rm.
		deleter.setRealDelete(false);
		// Even with true as the second argument, which does remove dir further down, the folder
		// survives here.
		deleter.delete(listed(dir), true);
		assertTrue(dir.exists());
		deleter.setRealDelete(true);
		// ls -lnRA counts the sub folder's own size too.
		long expected = 100 + 2048 + Files.size(new File(dir, "sub").toPath());
		assertEquals(expected, deleter.delete(listed(dir), true).bytes);
		assertFalse(dir.exists());
		deleter.cancel();
	}

	@Test
	public void safeModeKeepsTheFiles() throws Exception {
		File keep = file("keep", 10);
		HybridDeleter deleter = new HybridDeleter(sdm, false);
		deleter.setSafeMode(true);
		deleter.delete(listed(keep), false);
		assertTrue(keep.exists());
		deleter.cancel();
	}

	@Test
	public void cancelDoesNotWaitForTheRunningDelete() throws Exception {
		DeleterManager manager = new DeleterManager(sdm);
		DocumentFileDeleter documents = new DocumentFileDeleter(sdm);
		// A running delete holds both monitors until it ends.
		synchronized (manager) {
			synchronized (documents) {
				Thread cancel = new Thread(() -> {
					manager.cancel();
					documents.cancel();
				});
				cancel.start();
				// The join waits at most five seconds, so a cancel that blocked on either monitor
				// shows up as a live thread rather than a hung test.
				cancel.join(5000);
				assertFalse(cancel.isAlive());
			}
		}
	}

	@Test
	public void managerDeletesOnAReadOnlyVolumeWithRootRemountingIt() throws Exception {
		volume = new File(Environment.getExternalStorageDirectory(), "sd");
		volume.mkdirs();
		// The command must exit 0; it leaves a 300-byte file on a tmpfs remounted read-only, which
		// plain writes cannot change.
		assertEquals(0, new ProcessBuilder("sh", "-c", "mount -t tmpfs tmpfs '" + volume + "' && head -c 300 /dev/zero > '" + volume + "/f' && mount -o remount,ro '" + volume + "'").start().waitFor());
		// setupStorage runs after the mount, so the storage view includes the new read-only
		// volume.
		sdm.setupStorage();
		HybridFile target = listed(new File(volume, "f")).get(0);
		// FileOpsHelper rates the file as needing root, which is why root mode is enabled before
		// deleting.
		assertEquals(AccessLevel.ROOT, FileOpsHelper.getAccessLevel(sdm, target.getFile()));
		DeleterManager manager = new DeleterManager(sdm);
		manager.enableRootMode();
		// The reported bytes match the file's 300.
		assertEquals(300, manager.delete(target, false).bytes);
		manager.shutdown();
		assertFalse(new File(volume, "f").exists());
		// Read-only again afterwards.
		assertFalse(new File(volume, "g").mkdir());
	}
}
