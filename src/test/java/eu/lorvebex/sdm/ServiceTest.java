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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import eu.lorvebex.sdm.explorer.ExplorerActivity;
import eu.lorvebex.sdm.explorer.ExplorerWorker;
import eu.lorvebex.sdm.scheduler.ActionTask;
import eu.lorvebex.sdm.scheduler.Schedulable;
import eu.lorvebex.sdm.tools.BackgroundTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/** A worker that takes tasks, as the scheduler's workers do. */
	public static class TaskWorker extends Worker implements Schedulable {
		static final List<ActionTask> submitted = new ArrayList<>();

		public TaskWorker(SdmContext context) {
			super(context);
		}

		@Override
		public void submit(ActionTask task) {
			submitted.add(task);
		}
	}

	private static Bundle task(String className) {
		Bundle bundle = new Bundle();
		bundle.putString("className", className);
		return bundle;
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void startIntentHandsTasksToSchedulableWorkersThenStopsTheUnboundService() {
		Context app = RuntimeEnvironment.getApplication();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, new Notification());
		ArrayList<Bundle> tasks = new ArrayList<>();
		tasks.add(task(TaskWorker.class.getName()));
		tasks.add(task(ExplorerWorker.class.getName()));
		tasks.add(task("eu.lorvebex.sdm.NoSuchWorker"));
		TaskWorker.submitted.clear();
		SDMService service = AppHarness.service();
		service.onUnbind(new Intent());
		service.onStartCommand(new Intent(app, SDMService.class).putParcelableArrayListExtra("service.tasklist", tasks).putExtra("cancelID", 7), 0, 1);
		AppHarness.settle(service);
		assertNull(notifications().getNotification(7));
		// The Schedulable worker was started and got its task; the explorer is made but gets none.
		assertEquals(1, TaskWorker.submitted.size());
		assertTrue(service.getWorker(TaskWorker.class).isActive());
		assertEquals(2, service.workers.size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void extrasWithoutTasksOrCancelIdStillRunTheCallbackWhileABoundServiceStays() {
		Context app = RuntimeEnvironment.getApplication();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7, new Notification());
		SDMService service = AppHarness.service();
		service.onStartCommand(new Intent(app, SDMService.class).putExtra("cancelID", 0), 0, 1);
		AppHarness.settle(service);
		assertNotNull(notifications().getNotification(7));
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void activeWorkerIsMirroredIntoANotificationWhileNothingIsBound() {
		SDMService service = AppHarness.service();
		ExplorerWorker worker = (ExplorerWorker) service.getWorker(ExplorerWorker.class);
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
		service.getSDMContext().getPreferences().edit().putString("advanced.workers.count", "3").commit();
		final int[] seen = new int[2];
		service.runTask(new BackgroundTask() {
			@Override
			public void execute() {
				seen[0] = service.getExecutor().getCorePoolSize();
				seen[1] = Process.myTid();
			}
		});
		AppHarness.settle(service);
		assertEquals(3, seen[0]);
		service.onUnbind(new Intent());
		assertEquals(3, Process.getThreadPriority(seen[1]));
		service.onRebind(new Intent());
		assertEquals(1, Process.getThreadPriority(seen[1]));
	}
}
