/*
 * Starts the main activity under Robolectric with the service bound. It then prints either the
 * busybox error screen the activity handed over to, or, once the service's pool is idle, the main
 * screen's tool list and volumes text.
 */
package eu.lorvebex.sdm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.i07bd.i12e4d.R;

/**
 * The README's start command (not part of the test run): launches the app as Android would and
 * prints its first screen. -Dbusybox.path=FILE sets the busybox preference first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		String busybox = System.getProperty("busybox.path");
		if (busybox != null) {
			// Written before the launch, so the preference is already set when the main activity
			// starts.
			RuntimeEnvironment.getApplication().getSharedPreferences("global_preferences", 0).edit().putString("busybox.path", busybox).commit();
		}
		SDMMainActivity main = AppHarness.launch(SDMMainActivity.class, null);
		Intent next = shadowOf(main).getNextStartedActivity();
		// A finishing main activity that has started another intent is taken as the busybox error
		// case; that intent is launched as BusyBoxErrorActivity.
		if (main.isFinishing() && next != null) {
			BusyBoxErrorActivity error = AppHarness.launch(BusyBoxErrorActivity.class, next);
			System.out.println("Screen: " + error.getClass().getSimpleName() + " (no usable busybox at " + SdmContext.getInstance(error).getBusyboxPath() + ")");
			return;
		}
		// Waits for the pool's work, so the list and the volumes text are filled before they are
		// read.
		AppHarness.settle(AppHarness.service());
		ListView tools = (ListView) main.findViewById(android.R.id.list);
		System.out.println("Screen: " + main.getClass().getSimpleName() + "\nTools:");
		for (int i = 0; i < tools.getCount(); i++) System.out.println("  " + tools.getItemAtPosition(i));
		System.out.println("Volumes:\n" + ((TextView) main.findViewById(R.id.tv_volumes)).getText());
	}
}
