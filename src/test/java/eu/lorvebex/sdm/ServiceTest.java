/*
 * Drives SDMService directly through its start, bind, unbind and rebind callbacks under
 * Robolectric. It checks the effects on workers, notifications, the executor and self-stopping.
 * Worker progress is mirrored into notifications while the service is unbound, and none appear
 * while it is bound. So each test calls onUnbind before the work it wants to see as a
 * notification. The shadow NotificationManager from notifications() is where those notifications
 * are read back by id.
 */
package eu.lorvebex.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import eu.lorvebex.sdm.explorer.ExplorerActivity;
import eu.lorvebex.sdm.explorer.ExplorerWorker;
import eu.lorvebex.sdm.tools.BackgroundTask;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds one entry of the "service.tasklist" extra, naming a worker class under the
	 * "className" key.
	 */
	private static Bundle task(String className) {
		Bundle bundle = new Bundle();
		bundle.putString("className", className);
		return bundle;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void startIntentHasItsWorkerBuildTheListThenStopsTheUnboundService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, new Notification());
		// A folder with one file, saved as the explorer's path, gives the worker exactly one item
		// to list.
		File dir = tmp.newFolder();
		new File(dir, "f.txt").createNewFile();
		app.getSharedPreferences("global_preferences", 0).edit().putString("explorer.savedPath", dir.getPath()).commit();
		ArrayList<Bundle> tasks = new ArrayList<>();
		tasks.add(task(ExplorerWorker.class.getName()));
		// A class name that does not exist must not stop the list: afterwards the service still
		// holds only the one real worker.
		tasks.add(task("eu.lorvebex.sdm.NoSuchWorker"));
		SDMService service = AppHarness.service();
		// With the service unbound, it stops itself once the work is done, and the worker's
		// progress appears as a notification.
		service.onUnbind(new Intent());
		// cancelID 7 matches the notification posted above, which this start cancels.
		service.onStartCommand(new Intent(app, SDMService.class).putParcelableArrayListExtra("service.tasklist", tasks).putExtra("cancelID", 7), 0, 1);
		AppHarness.settle(service);
		assertNull(notifications().getNotification(7));
		ExplorerWorker worker = (ExplorerWorker) service.getWorker(ExplorerWorker.class);
		assertEquals(1, worker.getItems().size());
		assertFalse(worker.isActive());
		// The notification followed the work and is shown as finished.
		Notification notification = notifications().getNotification(worker.notificationId);
		assertEquals(dir.getPath(), shadowOf(notification).getContentText());
		assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(1, service.workers.size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void extrasWithoutTasksOrCancelIdStillRunTheCallbackWhileABoundServiceStays() {
		Context app = RuntimeEnvironment.getApplication();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, new Notification());
		SDMService service = AppHarness.service();
		// cancelID 0 matches no posted notification and no task list is given. The service was
		// never unbound, so it keeps running.
		service.onStartCommand(new Intent(app, SDMService.class).putExtra("cancelID", 0), 0, 1);
		AppHarness.settle(service);
		assertNotNull(notifications().getNotification(7));
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void activeWorkerIsMirroredIntoANotificationWhileNothingIsBound() {
		SDMService service = AppHarness.service();
		ExplorerWorker worker = (ExplorerWorker) service.getWorker(ExplorerWorker.class);
		// While the service is still bound, starting the worker posts nothing.
		worker.tryStart();
		assertEquals(0, notifications().size());
		service.onUnbind(new Intent());
		worker.setPrimaryText("Reading");
		Notification notification = notifications().getNotification(worker.notificationId);
		assertEquals("Reading", shadowOf(notification).getContentText());
		// Tapping it opens the main screen on that worker, which opens the worker's screen.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		SDMMainActivity main = AppHarness.launch(SDMMainActivity.class, tap);
		assertEquals(ExplorerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		worker.finishWork();
		// Persistent by default: shown as finished.
		assertFalse((notifications().getNotification(worker.notificationId).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Binding again turns notifications off.
		service.onRebind(new Intent());
		assertNull(notifications().getNotification(worker.notificationId));
	}

	@Test
	public void nonPersistentNotificationIsClearedAtTheEnd() {
		SDMService service = AppHarness.service();
		// With notifications.persistent false, the worker's notification is removed when it
		// finishes instead of staying as finished.
		service.getSDMContext().getPreferences().edit().putBoolean("notifications.persistent", false).commit();
		Worker worker = service.getWorker(ExplorerWorker.class);
		worker.tryStart();
		service.onUnbind(new Intent());
		worker.setPrimaryText("Reading");
		worker.finishWork();
		assertNull(notifications().getNotification(worker.notificationId));
	}

	@Test
	public void baseTasksRunFirstOnOneThreadThenThePoolWidensAndFollowsBinding() {
		SDMService service = AppHarness.service();
		// The worker count is stored as a string preference.
		service.getSDMContext().getPreferences().edit().putString("advanced.workers.count", "3").commit();
		// An array lets the anonymous task write its results back to the test. Slot 0 takes the
		// pool's core size and slot 1 the id of the pool thread that ran the task.
		final int[] seen = new int[2];
		service.runTask(new BackgroundTask() {
			@Override
			public void execute() {
				seen[0] = service.getExecutor().getCorePoolSize();
				seen[1] = Process.myTid();
			}
		});
		AppHarness.settle(service);
		// By the time this task ran, the core pool size was already the configured 3.
		assertEquals(3, seen[0]);
		// The thread id is read after the task has ended, so it names a pool thread that stays
		// alive. Unbinding sets its priority to 3 and rebinding sets it back to 1.
		service.onUnbind(new Intent());
		assertEquals(3, Process.getThreadPriority(seen[1]));
		service.onRebind(new Intent());
		assertEquals(1, Process.getThreadPriority(seen[1]));
	}
}
