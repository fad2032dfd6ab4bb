/*
 * Shared state for one service job at a time. tryStart and finishWork bracket a job by setting and
 * clearing the active flag. The canceled flag is set from outside and polled by the job through
 * shouldStop. Texts and Progress hold what a screen or notification shows. Listeners are called
 * synchronously on whatever thread changes the state. A job is expected to call tryStart, then
 * report messages and progress, then call finishWork.
 */
package eu.lorvebex.sdm;

import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the service's workers. A worker runs one job at a time; its start, messages, progress
 * and end reach its listeners.
 */
public abstract class Worker {
	public final SdmContext core;
	protected final SharedPreferences preferences;
	public int notificationId;
	public String title;
	public final Progress progress = new Progress();
	/**
	 * Volatile, so a cancel from another thread is seen by the job's loop. tryStart clears it for
	 * the next job.
	 */
	public volatile boolean canceled = false;
	private volatile boolean active = false;
	private volatile int state = 0;
	private volatile String primaryText;
	private volatile String secondaryText;
	/**
	 * Copy-on-write: a listener can add or remove listeners while a notify loop is walking the
	 * list, without a ConcurrentModificationException.
	 */
	private final List<WorkerNotificationListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * mode 0 reports no progress, 1 an indeterminate one and 2 done out of max.
	 */
	public static final class Progress {
		public volatile int mode = 0;
		public volatile int max = 0;
		public volatile int current = 0;
	}

	public Worker(SdmContext core) {
		this.core = core;
		this.preferences = core.getPreferences();
	}

	/**
	 * The worker's notification id and its title, from a string resource.
	 */
	protected final void setIdentity(int notificationId, int titleRes) {
		this.notificationId = notificationId;
		this.title = core.context.getString(titleRes);
	}

	public final boolean isActive() {
		return active;
	}

	public final void start() {
		tryStart();
	}

	/**
	 * Marks the worker active and clears an old cancel; false when it is busy already.
	 */
	public final synchronized boolean tryStart() {
		// Synchronized with finishWork, so of two concurrent callers only one starts. start()
		// drops this result.
		if (active) return false;
		active = true;
		canceled = false;
		for (WorkerNotificationListener listener : listeners) listener.onWorkStarted();
		return true;
	}

	public final void setState(int state) {
		this.state = state;
	}

	/**
	 * Resets the active flag, the state and the progress mode. The texts and the current and max
	 * counts keep their last values.
	 */
	public final synchronized void finishWork() {
		active = false;
		state = 0;
		progress.mode = 0;
		for (WorkerNotificationListener listener : listeners) listener.onWorkDone();
	}

	public void cancelTasks() {
		canceled = true;
	}

	public final boolean shouldStop() {
		return canceled;
	}

	public final void setPrimaryMessage(int res) {
		setPrimaryText(core.context.getString(res));
	}

	public final void setPrimaryText(String text) {
		primaryText = text;
		for (WorkerNotificationListener listener : listeners) listener.onMessage(text);
	}

	public final String getPrimaryText() {
		return primaryText;
	}

	public final void setSecondaryText(String text) {
		secondaryText = text;
		for (WorkerNotificationListener listener : listeners) listener.onStatus(text);
	}

	public final String getSecondaryText() {
		return secondaryText;
	}

	public final void setProgressMode(int mode) {
		progress.mode = mode;
	}

	public final void setProgress(int done, int max) {
		progress.current = done;
		progress.max = max;
		for (WorkerNotificationListener listener : listeners) listener.onProgress(done, max);
	}

	public final void incrementProgress() {
		progress.current++;
		// Example: max 8 and current 3 give 300 / 8 = 37 with integer division. A max of 0 reports
		// 0 instead of dividing by zero.
		int percent = progress.max > 0 ? progress.current * 100 / progress.max : 0;
		for (WorkerNotificationListener listener : listeners) listener.onProgressPercent(percent);
	}

	public final void addListener(WorkerNotificationListener listener) {
		// Adding the same listener twice has no effect, so each listener hears each event once.
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public final void removeListener(WorkerNotificationListener listener) {
		listeners.remove(listener);
	}
}
