/*
 * Android service that runs worker jobs on a thread pool. onStartCommand turns the bundles in
 * "service.tasklist" into ActionTasks. executeTasks then starts the matching Schedulable workers
 * and queues a TaskRunnerJob through runTask. The first runTask also queues the base init and
 * radio tasks ahead of everything else. getWorker keeps one cached Worker per requested class in
 * workers. While a client is bound, worker notifications are off and pool threads run at high
 * priority. When the last client unbinds, notifications are shown again and priority drops.
 */
package eu.lorvebex.sdm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import eu.lorvebex.sdm.scheduler.ActionTask;
import eu.lorvebex.sdm.scheduler.Schedulable;
import eu.lorvebex.sdm.scheduler.SchedulerWard;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.TaskRunnable;

import info.i07bd.i12e4d.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SDMService extends Service {
	private SDMBinder binder;
	private ThreadPoolExecutor executor;
	private PriorityThreadFactory threadFactory;
	/**
	 * Unbounded queue shared with the executor, so tasks wait here instead of being rejected when
	 * every thread is busy.
	 */
	private final LinkedBlockingDeque taskQueue;
	/**
	 * Maps each Worker to its WorkerNotificationListener, so a listener can be reused and later
	 * removed from its worker.
	 */
	private HashMap notifications;
	/**
	 * Guards the base tasks so they are queued only on the first runTask of this service instance.
	 */
	private AtomicBoolean baseConditionsSet;
	/**
	 * BaseInitTask waits on this monitor after opening the storage-access activity.
	 */
	final Object baseLock;
	final List workers;
	/**
	 * Replaced from the "advanced.workers.count" preference when the executor is first built.
	 */
	int workerCount;
	boolean bound;
	/**
	 * True while no client is bound; onBind and onUnbind switch it through setWorkerNotifications.
	 */
	boolean workerNotifications;

	// Enables or restricts crash reporting, depending on what the server allows
	static void updateAcraState(SDMService service, boolean allowed) {
		SharedPreferences.Editor prefsEditor = service.getSDMContext().getPreferences().edit();
		// The user's choice defaults to true. If the server allows reports, acra.enable follows
		// that choice; if not, reports are forced off and marked restricted whatever the user
		// chose.
		boolean acraUserChoice = service.getSDMContext().getPreferences().getBoolean("acra.userchoice", true);
		if (allowed) {
			prefsEditor.putBoolean("acra.enable", acraUserChoice);
			prefsEditor.putBoolean("acra.restricted", false);
		} else {
			prefsEditor.putBoolean("acra.enable", false);
			prefsEditor.putBoolean("acra.restricted", true);
		}
		prefsEditor.apply();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the context
		getSDMContext().init();
		Logger.debug("SDM:Service", "onCreate");
		// The default 0 means a first install logs "Previous version was 0". commit writes
		// synchronously, so the new code is saved before onCreate returns.
		int previousVersion = getSDMContext().getPreferences().getInt("previousVersion", 0);
		if (previousVersion != getSDMContext().getVersion()) {
			Logger.info("SDM:Service", "Previous version was " + previousVersion);
			// Save new version code
			getSDMContext().getPreferences().edit().putInt("previousVersion", getSDMContext().getVersion()).commit();
		}
	}

	@Override
	public void onLowMemory() {
		Logger.warn("SDM:Service", "System is running low on memory, lets see if we can tighten our dress!");
		// Runs only while no client is bound.
		if (!bound) {
			for (Worker worker : (List<Worker>) workers) {
				worker.isActive();
			}
		}
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("SDM:Service", "onStartCommand");
		if (intent != null && intent.getExtras() != null) {
			ArrayList parcelableArrayList = intent.getExtras().getParcelableArrayList("service.tasklist");
			// A missing key reads as 0, so 0 means there is no notification to cancel.
			int cancelID = intent.getExtras().getInt("cancelID");
			if (cancelID != 0) {
				// Cancel the notification
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(cancelID);
			}
			List tasklist = new ArrayList();
			// Create the tasks from the extras, if they are not null
			if (parcelableArrayList != null) {
				Iterator iterator = parcelableArrayList.iterator();
				while (iterator.hasNext()) {
					// Each entry must be a Bundle, or the cast throws ClassCastException.
					tasklist.add(new ActionTask((Bundle) iterator.next()));
				}
			}
			// Run the tasks from the extras
			executeTasks(tasklist, new StartCommandCallback(this, intent));
		}
		// The system will not recreate the service with a null intent after killing it, so a start
		// intent with no extras is ignored in practice.
		return START_NOT_STICKY;
	}

	private synchronized void executeTasks(List list, Runnable runnable) {
		TaskRunnerJob task = new TaskRunnerJob(this, list, runnable);
		for (final Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			final ActionTask actionTask = (ActionTask) iterator.next();
			try {
				// A class name that cannot be loaded is logged and skipped; getWorker builds and
				// caches the worker if it is not there yet.
				Worker worker = getWorker(Class.forName(actionTask.className));
				if (worker != null) {
					if (worker instanceof Schedulable) {
						// Schedulable workers are started before the job is queued. Their tasks
						// are submitted later, on a pool thread, by TaskRunnerJob.
						worker.start();
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (workerNotifications) {
			// Attaches notification listeners to workers that became active, but only while
			// unbound.
			updateNotifications();
		}

		// Returns at once; the TaskRunnerJob submits the tasks and runs the callback on a pool
		// thread.
		runTask(task);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug("SDM:Service", "onBind");
		bound = true;
		setWorkerNotifications(false);
		threadFactory.applyPriority(true);
		// The binder is made once and then reused for every later bind.
		if (binder == null) {
			binder = new SDMBinder(this);
		}
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.debug("SDM:Service", "onRebind");
		bound = true;
		setWorkerNotifications(false);
		threadFactory.applyPriority(true);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug("SDM:Service", "onUnbind");
		bound = false;
		setWorkerNotifications(true);
		threadFactory.applyPriority(false);
		// Returning true asks the system to call onRebind, not onBind, when a client binds again.
		return true;
	}

	public SDMService() {
		super();
		workerCount = 2;
		taskQueue = new LinkedBlockingDeque();
		threadFactory = new PriorityThreadFactory();
		baseConditionsSet = new AtomicBoolean(false);
		baseLock = new Object();
		workers = new ArrayList();
		bound = false;
		workerNotifications = true;
		notifications = new HashMap();
	}

	public final void setWorkerNotifications(boolean enabled) {
		// Does nothing when the state is unchanged, so repeated bind or unbind events do not
		// rebuild listeners.
		if (workerNotifications != enabled) {
			workerNotifications = enabled;
			if (workerNotifications) {
				Logger.debug("SDM:Service", "Activating worker notifications.");
				updateNotifications();
			} else {
				Logger.debug("SDM:Service", "Deactivating worker notifications.");
				for (final Worker worker : (List<Worker>) workers) {
					// Listeners are removed and forgotten, so turning notifications on again
					// builds new WorkerNotifiers and reads the persistent preference again.
					worker.removeListener((WorkerNotificationListener) this.notifications.get(worker));
					this.notifications.remove(worker);
				}
				final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				for (final Worker worker : (List<Worker>) workers) {
					notificationManager.cancel(worker.notificationId);
				}
			}
		}
	}

	private void updateNotifications() {
		for (final Worker worker : (List<Worker>) workers) {
			// Inactive workers get no listener here; a later call picks them up once they report
			// themselves active.
			if (!worker.isActive()) {
				continue;
			}
			final Notification.Builder notificationBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_notification_sdmaid).setContentTitle(worker.title).setOnlyAlertOnce(true);
			final boolean persistent = getSDMContext().getPreferences().getBoolean("notifications.persistent", true);
			final Intent intent = new Intent();
			intent.setClass(this, SDMMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("switch", worker.getClass().getName());
			// Each worker's notificationId is used as the request code, so each worker gets its
			// own PendingIntent instead of sharing one.
			notificationBuilder.setContentIntent(PendingIntent.getActivity(this, worker.notificationId, intent, 0));
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			WorkerNotificationListener listener = (WorkerNotificationListener) notifications.get(worker);
			// An existing listener is reused, so a worker keeps one WorkerNotifier while
			// notifications stay on.
			if (listener == null) {
				listener = new WorkerNotifier(this, worker, notificationBuilder, notificationManager, persistent);
				notifications.put(worker, listener);
			}
			worker.addListener(listener);
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug("SDM:Service", "onDestroy");
		// shutdown lets queued tasks finish but rejects new ones.
		if (executor != null) executor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		Logger.debug("SDM:Service", "onTaskRemoved");
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		SchedulerWard.refresh(getApplicationContext());
	}

	public final synchronized void runTask(TaskRunnable taskRunnable) {
		// The steps run in this order because ThreadPoolExecutor rejects a maximum below the core
		// size. Core 2, max 2 becomes core 1 first, which is still within max 2, and then max 1.
		// Setting max 1 first would throw IllegalArgumentException. With one thread the base tasks
		// run one after another, and BaseInitTask restores workerCount at its end.
		if (baseConditionsSet.compareAndSet(false, true)) {
			Logger.info("SDM:Service", "Establishing base conditions");
			getExecutor().setCorePoolSize(1);
			getExecutor().setMaximumPoolSize(1);
			getExecutor().execute(new BaseInitTask(this));
			getExecutor().execute(new BaseRadioTask(this));
		}
		getExecutor().execute(taskRunnable);
	}

	public final synchronized SdmContext getSDMContext() {
		// Returns the instance tied to the application context, so every caller gets the same
		// object.
		return SdmContext.getInstance(getApplicationContext());
	}

	final synchronized ThreadPoolExecutor getExecutor() {
		if (executor == null) {
			try {
				// The preference is a string. A value such as "abc" throws NumberFormatException
				// and falls back to 2.
				workerCount = Integer.valueOf(getSDMContext().getPreferences().getString("advanced.workers.count", "2"));
			} catch (NumberFormatException e) {
				workerCount = 2;
			}
			Logger.debug("SDM:Service", "ALLOWED_WORKERS:" + workerCount);
			// Core size equals maximum size, and keep-alive is Long.MAX_VALUE nanoseconds, so
			// threads are never retired until onDestroy shuts the pool down.
			executor = new ThreadPoolExecutor(workerCount, workerCount, Long.MAX_VALUE, TimeUnit.NANOSECONDS, taskQueue, threadFactory);
		}
		return executor;
	}

	/**
	 * Returns the first worker that is an instance of the class, so a subclass instance also
	 * satisfies a request for its parent. Otherwise a new worker is made through a public
	 * (SdmContext) constructor and kept in the list. Returns null when that fails.
	 */
	public final Worker getWorker(Class workerClass) {
		final Iterator iterator = workers.iterator();
		Worker worker;
		while (iterator.hasNext()) {
			worker = (Worker) iterator.next();
			// Matches by instance, so a cached subclass worker also answers a request for its
			// parent class.
			if (workerClass.isInstance(worker)) {
				return worker;
			}
		}
		try {
			worker = (Worker) workerClass.getConstructor(SdmContext.class).newInstance(getSDMContext());
			workers.add(worker);
			return worker;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}
}
