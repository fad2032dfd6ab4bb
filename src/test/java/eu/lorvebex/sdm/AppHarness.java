package eu.lorvebex.sdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of a start under Robolectric: Android would create SDMService and hand its
 * binder to the activities that bind it; Robolectric does neither by itself.
 */
public final class AppHarness {
	private static Application application;
	private static SDMService service;

	/** The test's SDMService, created and registered for bindService on first call. */
	public static SDMService service() {
		Application app = RuntimeEnvironment.getApplication();
		if (service == null || application != app) {
			application = app;
			// No outside address is tried: the radio points at a closed port on this machine.
			app.getSharedPreferences("global_preferences", 0).edit().putString("baseradio.server", "http://127.0.0.1:9").commit();
			service = Robolectric.buildService(SDMService.class).create().get();
			IBinder binder = service.onBind(new Intent(app, SDMService.class));
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SDMService.class), binder);
		}
		return service;
	}

	/** Launches an activity as Android would, with the service bound. */
	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		service();
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Runs the main looper until the service's pool has nothing queued or running. */
	public static void settle(SDMService service) {
		ThreadPoolExecutor executor = service.getExecutor();
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() ? quiet + 1 : 0;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
