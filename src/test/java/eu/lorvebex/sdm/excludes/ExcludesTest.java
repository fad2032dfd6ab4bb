/*
 * Drives the excludes screen under Robolectric: the main list's third row opens it, and menu items
 * and dialog buttons add, edit and remove paths. The adapter's rows are then read back to check
 * order, persistence over a fresh launch, the defaults toggle with its icon, and the help dialog.
 * Each helper idles the main looper after acting, so posted dialogs and list changes are done
 * before the next read.
 */
package eu.lorvebex.sdm.excludes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.lorvebex.sdm.AppHarness;
import eu.lorvebex.sdm.SDMMainActivity;
import eu.lorvebex.sdm.SdmContext;

import info.app.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExcludesTest {
	@Test
	public void excludesAreAddedKeptAcrossStartsEditedRemovedWithDefaultsAndHelp() {
		SDMMainActivity main = AppHarness.launch(SDMMainActivity.class, null);
		// Position 2 is the row that opens the excludes screen; the started intent is kept and
		// reused for a second launch.
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(2);
		Intent open = shadowOf(main).getNextStartedActivity();
		ExcludesManagerActivity screen = AppHarness.launch(ExcludesManagerActivity.class, open);
		add(screen, "/DCIM/Camera/");
		add(screen, "/Music/Mine/");
		// An empty path is confirmed too, yet the list stays at two entries.
		add(screen, "");
		assertEquals(Arrays.asList("/DCIM/Camera/", "/Music/Mine/"), paths(screen));

		// A new activity built from the same intent still shows both paths, so they were kept
		// outside the first instance.
		screen = AppHarness.launch(ExcludesManagerActivity.class, open);
		assertEquals(Arrays.asList("/DCIM/Camera/", "/Music/Mine/"), paths(screen));

		chooseOption(screen, 0, 0);
		enterPath("/DCIM/");
		// Editing row 0 to /DCIM/ moves the entry to the end, after /Music/Mine/, rather than
		// leaving it first.
		assertEquals(Arrays.asList("/Music/Mine/", "/DCIM/"), paths(screen));
		chooseOption(screen, 0, 1);
		assertEquals(Arrays.asList("/DCIM/"), paths(screen));

		int defaults = SdmContext.getInstance(screen).getExcludeManager().getDefaults().size();
		assertTrue(defaults > 0);
		assertEquals(R.drawable.ic_action_expand, defaultsIcon(screen));
		shadowOf(screen).clickMenuItem(R.id.menu_defaults);
		// Showing defaults adds every default row to the single user path.
		assertEquals(1 + defaults, paths(screen).size());
		assertEquals(R.drawable.ic_action_collapse, defaultsIcon(screen));
		shadowOf(screen).clickMenuItem(R.id.menu_defaults);
		assertEquals(Arrays.asList("/DCIM/"), paths(screen));
		assertEquals(R.drawable.ic_action_expand, defaultsIcon(screen));

		shadowOf(screen).clickMenuItem(R.id.menu_help);
		idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(screen.getString(R.string.excludes_help)));
	}

	private static void add(Activity screen, String path) {
		shadowOf(screen).clickMenuItem(R.id.menu_add);
		idle();
		enterPath(path);
	}

	/**
	 * Fills the latest dialog, whose view is the EditText, and confirms it; both add and the edit
	 * option use this.
	 */
	private static void enterPath(String path) {
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(editor).getView()).setText(path);
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Long-presses a row and picks an option: 0 edit, 1 remove. */
	private static void chooseOption(Activity screen, int row, int option) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The listener is called directly with a null view, so only the position identifies the
		// row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		idle();
	}

	private static List<String> paths(Activity screen) {
		ExcludesAdapter adapter = (ExcludesAdapter) ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) paths.add(adapter.getExclude(i).path);
		return paths;
	}

	private static int defaultsIcon(Activity screen) {
		RoboMenu menu = new RoboMenu(screen);
		// The activity fills a new RoboMenu, so the icon read here reflects the current defaults
		// state.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return shadowOf(menu.findItem(R.id.menu_defaults).getIcon()).getCreatedFromResId();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
