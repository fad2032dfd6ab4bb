/*
 * Launcher screen that checks for a working busybox before building anything, shows three tools
 * from parallel arrays, and opens the tool that a tap or a worker notification's "switch" extra
 * names. onCreate returns early without a busybox, so the list, the switch handling and the binder
 * request only happen when the check passes. Once the service binder arrives, a pool task formats
 * the volumes from the storage manager and posts the text back to the main thread.
 */
package eu.lorvebex.sdm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.lorvebex.sdm.appcontrol.AppControlActivity;
import eu.lorvebex.sdm.appcontrol.AppControlWorker;
import eu.lorvebex.sdm.excludes.ExcludesManagerActivity;
import eu.lorvebex.sdm.explorer.ExplorerActivity;
import eu.lorvebex.sdm.explorer.ExplorerWorker;
import eu.lorvebex.sdm.tools.BackgroundTask;
import eu.lorvebex.sdm.tools.filesystem.FileSystem;

import info.i07bd.i12e4d.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the tools and opens their screens, and shows the volumes base init found.
 * Without a usable busybox it opens BusyBoxErrorActivity instead.
 */
public class SDMMainActivity extends SDMServiceActivity implements ItemClickHandler, AdapterView.OnItemClickListener {
	/**
	 * SCREENS and LABELS are parallel arrays: list row i shows LABELS[i] and opens SCREENS[i].
	 * Both must keep the same order and length.
	 */
	private static final Class[] SCREENS = {ExplorerActivity.class, AppControlActivity.class, ExcludesManagerActivity.class};
	private static final int[] LABELS = {R.string.navigation_label_explorer, R.string.navigation_label_appcontrol, R.string.navigation_label_excludes};
	// The worker each screen shows, for the "switch" extra of a worker notification.
	private static final Class[] WORKERS = {ExplorerWorker.class, AppControlWorker.class};
	private TextView volumesView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check is cached once it has found a busybox, so later creations skip the shell
		// probe. When it returns null, nothing below runs and volumesView stays unset.
		if (SdmContext.getInstance(this).getBinaryInfo(false) == null) {
			startActivity(new Intent(this, BusyBoxErrorActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		List<String> labels = new ArrayList<>();
		for (int label : LABELS) labels.add(getString(label));
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(this);
		volumesView = (TextView) findViewById(R.id.tv_volumes);
		// A notification that created the activity carries its extra here; notifications that
		// reach a running instance arrive through onNewIntent.
		openSwitch(getIntent());
		requestBinder(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openSwitch(intent);
	}

	/**
	 * WORKERS[i] is matched by class name to SCREENS[i]. A missing extra is null, and no name
	 * equals null, so nothing opens. The excludes screen has no worker, so no extra leads to it.
	 */
	private void openSwitch(Intent intent) {
		String workerName = intent.getStringExtra("switch");
		for (int i = 0; i < WORKERS.length; i++) {
			if (WORKERS[i].getName().equals(workerName)) startActivity(new Intent(this, SCREENS[i]));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter holds the labels in LABELS order, so the row position indexes SCREENS
		// directly.
		startActivity(new Intent(this, SCREENS[position]));
	}

	/**
	 * The first task on the service's pool runs after base init, so it sees the volumes found.
	 */
	@Override
	public final void onBinderReady(SDMBinder binder) {
		final SdmContext sdmContext = binder.service.getSDMContext();
		binder.service.runTask(new BackgroundTask() {
			@Override
			public void execute() {
				// Each line reads "mount point (location, security type)". The string is built on
				// the pool thread, and only the finished text is handed to the UI thread.
				final StringBuilder volumes = new StringBuilder();
				for (FileSystem fileSystem : (List<FileSystem>) sdmContext.getStorageManager().fileSystems) {
					volumes.append(fileSystem.mountPoint.getAbsolutePath()).append(" (").append(fileSystem.location).append(", ")
							.append(fileSystem.securityType).append(")\n");
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread, the only thread allowed to touch the view.
						volumesView.setText(volumes.toString());
					}
				});
			}
		});
	}
}
