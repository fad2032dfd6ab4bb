package eu.lorvebex.sdm;

import android.app.Notification;
import android.app.NotificationManager;

/**
 * Mirrors one worker's state into that worker's notification. SDMService creates one per worker
 * and keeps reusing it.
 */
final class WorkerNotifier implements WorkerNotificationListener {

	final Worker worker;
	final Notification.Builder notificationBuilder;
	final NotificationManager notificationManager;
	final boolean persistent;
	final SDMService service;

	WorkerNotifier(SDMService service, Worker worker, Notification.Builder notificationBuilder, NotificationManager notificationManager, boolean persistent) {
		this.service = service;
		this.worker = worker;
		this.notificationBuilder = notificationBuilder;
		this.notificationManager = notificationManager;
		this.persistent = persistent;
	}

	@Override
	public final void onStatus(String status) {}

	/**
	 * Only the builder is updated here. The change appears on the next onMessage or
	 * onProgressPercent call.
	 */
	@Override
	public final void onProgress(int progressDone, int progressMax) {
		// Only update workers that report progress
		if (worker.progress.mode != 0) {
			// Mode 2 passes false as the third argument, and any other non-zero mode passes true.
			notificationBuilder.setProgress(progressMax, progressDone, this.worker.progress.mode != 2);
		}
	}

	@Override
	public final void onMessage(String currentWork) {
		// Set the text
		notificationBuilder.setContentText(currentWork);
		notificationManager.notify(this.worker.notificationId, notificationBuilder.build());
	}

	@Override
	public final void onProgressPercent(int progressPC) {
		// Only update workers that report progress
		if (this.worker.progress.mode != 0)
			notificationBuilder.setProgress(this.worker.progress.max, this.worker.progress.current, this.worker.progress.mode != 2);
		notificationManager.notify(this.worker.notificationId, notificationBuilder.build());
	}

	@Override
	public final void onWorkStarted() {
		// Set the ongoing flag
		notificationBuilder.setOngoing(true);
		// Apply whatever we have to the notification
		notificationManager.notify(this.worker.notificationId, notificationBuilder.build());
	}

	@Override
	public final void onWorkDone() {
		// Clear the ongoing flag
		notificationBuilder.setOngoing(false);
		// Cancel the notification, or show it as finished if it should persist
		notificationManager.cancel(this.worker.notificationId);
		if (service.workerNotifications && persistent) {
			notificationBuilder.setProgress(0, 0, false);
			notificationManager.notify(this.worker.notificationId, notificationBuilder.build());
		}
	}
}
