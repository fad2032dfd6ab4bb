/*
 * Starts the app's main activity and application under Robolectric and checks the start-up path.
 * It covers the tool list and volumes shown after base init, the one-off debug run flag, and the
 * error screen for a busybox path that is not busybox.
 */
package eu.lorvebex.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.lorvebex.sdm.explorer.ExplorerActivity;
import eu.lorvebex.sdm.tools.Logger;

import info.i07bd.i12e4d.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startListsToolsAndTheVolumesBaseInitFound() {
		// Settling the service lets base init finish before the list and volumes are read.
		SDMMainActivity main = AppHarness.launch(SDMMainActivity.class, null);
		AppHarness.settle(AppHarness.service());
		ListView tools = (ListView) main.findViewById(android.R.id.list);
		// Three tools are listed; item 0 opens the explorer.
		assertEquals(3, tools.getCount());
		SdmContext sdm = SdmContext.getInstance(main);
		assertTrue(sdm.hasRoot());
		assertTrue(sdm.getBinaryInfo(false).contains("BusyBox"));
		// The root file system is among the volumes read from busybox mount/df.
		assertTrue(((TextView) main.findViewById(R.id.tv_volumes)).getText().toString().contains("/ ("));
		shadowOf(tools).performItemClick(0);
		assertEquals(ExplorerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void debugRunTurnsOnLoggingForOneStart() {
		// onCreate is called again by hand so the application reads the flag set just before.
		SDMaid app = (SDMaid) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("global_preferences", 0).edit().putBoolean("debug.debugrun", true).commit();
		app.onCreate();
		assertTrue(Logger.isEnabled());
		// The read default is true, so the flag must have been written back as false, not just
		// removed: it lasts for one start only.
		assertFalse(app.getSharedPreferences("global_preferences", 0).getBoolean("debug.debugrun", true));
		// Logger is used through static calls, so its level is set back to INFO to keep logging
		// from carrying into later tests.
		Logger.setLevel(Log.INFO);
	}

	@Test
	public void aBinaryThatIsNotBusyboxOpensTheErrorScreenWhoseExitEndsTheApp() {
		// /bin/date exists but is not busybox, so the start-up check fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("global_preferences", 0).edit().putString("busybox.path", "/bin/date").commit();
		SDMMainActivity main = AppHarness.launch(SDMMainActivity.class, null);
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BusyBoxErrorActivity.class.getName(), next.getComponent().getClassName());
		BusyBoxErrorActivity error = AppHarness.launch(BusyBoxErrorActivity.class, next);
		error.findViewById(R.id.bt_exit).performClick();
		assertTrue(error.isFinishing());
	}
}
