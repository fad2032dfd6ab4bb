/*
 * Backs a filterable list of installed apps, one row per app object. getView reuses a view holder
 * per row and fills in the icon, label, package name, size and status tags, then shows or hides
 * each action (run, kill, export, remove, remove keeping data, autostart, reset, frost) according
 * to the app's state and whether root is available. Each enabled action gets a small click
 * listener that hands the row's object to one of the adapter's AppActionListener fields; this
 * class never assigns those fields. setItems keeps a full copy in items before passing the list to
 * the base class, while getView reads rows from the inherited displayedItems, and the expanded row
 * follows selectedObject.
 */
package eu.lorvebex.sdm.appcontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.icons.IconLoader;
import eu.lorvebex.sdm.ui.CheckableLinearLayout;
import eu.lorvebex.sdm.ui.IconViewTarget;
import eu.lorvebex.sdm.ui.ListItemAdapter;

import info.i07bd.i12e4d.R;

import java.util.ArrayList;
import java.util.List;

public final class AppControlAdapter extends ListItemAdapter implements Filterable
{
	/**
	 * Created on the first getFilter call and reused after that.
	 */
	private Filter filter;
	/**
	 * Full list copied in setItems, kept apart from the inherited displayedItems that getView
	 * reads.
	 */
	ArrayList<AppControlObject> items = new ArrayList<AppControlObject>();
	private ArrayList<AppControlObject> filteredItems = new ArrayList<AppControlObject>();
	/**
	 * The one app whose action bar is expanded, matched with equals in getView; null expands no
	 * row.
	 */
	AppControlObject selectedObject = null;
	Integer selectedPosition = -1;
	SdmContext sdmContext;
	private Context context;
	// Callbacks.
	AppActionListener autostartHandler;
	/**
	 * Each field is called by one row listener class with that row's object, for example exporter
	 * by ExportClickListener.
	 */
	AppActionListener keepDataRemover;
	AppActionListener resetter;
	AppActionListener remover;
	AppActionListener runner;
	AppActionListener killer;
	AppActionListener exporter;
	AppActionListener froster;

	public AppControlAdapter(SdmContext sdmContext, Context context)
	{
		this.sdmContext = sdmContext;
		this.context = context;
	}

	@Override
	public final void setItems(List items)
	{
		// Stops icon loads still queued for the rows of the old list before that list is replaced.
		IconLoader.getInstance(this.context).cancelAll();
		this.items.clear();
		// A null list leaves items empty, but the base class still receives the null.
		if (items != null)
		{
			this.items.addAll(items);
		}
		super.setItems(items);
	}

	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent)
	{
		View view = convertView;
		AppViewHolder holder;

		// Views are inflated and looked up only once; a recycled view brings its holder back
		// through the tag.
		if (view == null)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.adapter_appcontrol_line, parent, false);
			holder = new AppViewHolder(view);

			holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
			holder.iconProgress = (ProgressBar) view.findViewById(R.id.pb_icon);
			holder.appName = (TextView) view.findViewById(R.id.tv_appname);
			holder.packageName = (TextView) view.findViewById(R.id.tv_packagename);
			holder.size = (TextView) view.findViewById(R.id.tv_size);
			holder.systemPackage = (TextView) view.findViewById(R.id.tv_systempackage);
			holder.frosted = (TextView) view.findViewById(R.id.tv_frosted);
			holder.noApk = (TextView) view.findViewById(R.id.tv_no_apk);
			holder.running = (TextView) view.findViewById(R.id.tv_running);
			holder.onBoot = (TextView) view.findViewById(R.id.tv_on_boot);

			holder.rowLayout = (CheckableLinearLayout) view.findViewById(R.id.rowlayout);

			holder.actions = (LinearLayout) view.findViewById(R.id.ll_actions);
			holder.actionRun = (TextView) view.findViewById(R.id.tv_action_run);
			holder.actionKill = (TextView) view.findViewById(R.id.tv_action_kill);
			holder.actionExport = (TextView) view.findViewById(R.id.tv_action_export);
			holder.actionRemove = (TextView) view.findViewById(R.id.tv_action_remove);
			holder.actionAutostart = (TextView) view.findViewById(R.id.tv_action_autostart);
			holder.actionFroster = (TextView) view.findViewById(R.id.tv_action_froster);
			holder.actionReset = (TextView) view.findViewById(R.id.tv_action_reset);
			holder.actionRemoveKeep = (TextView) view.findViewById(R.id.tv_action_remove_keep);

			view.setTag(holder);
		}
		else
		{
			holder = (AppViewHolder) view.getTag();
		}
		// Set on every bind because a recycled holder may have shown a different position before.
		holder.position = position;

		// Reads from the base class's displayed list, which can be a filtered subset of items.
		final AppControlObject obj = (AppControlObject) displayedItems.get(position);

		// Icon
		IconLoader loader = IconLoader.getInstance(parent.getContext());
		// A bitmap already at hand is shown at once; otherwise the spinner shows and the image is
		// cleared so a recycled row does not keep another app's icon.
		Bitmap bm = loader.getBitmap(loader.load(obj.packageName, new IconViewTarget(holder, holder.icon, holder.iconProgress)));
		if (bm != null)
		{
			holder.icon.setVisibility(View.VISIBLE);
			holder.iconProgress.setVisibility(View.GONE);
			holder.icon.setImageBitmap(bm);
		}
		else
		{
			holder.icon.setVisibility(View.GONE);
			holder.iconProgress.setVisibility(View.VISIBLE);
			holder.icon.setImageBitmap(null);
		}
		// Tapping the icon opens the system details screen for this package.
		holder.icon.setOnClickListener(new AppInfoClickListener(this, view, obj));

		// Name
		holder.appName.setText(obj.label);

		// Package name
		holder.packageName.setText(obj.packageName);

		// Size
		holder.size.setText(Formatter.formatFileSize(view.getContext(), obj.getSize()));

		// System app?
		if (obj.isSystemApp)
		{
			holder.systemPackage.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.systemPackage.setVisibility(View.GONE);
		}

		// Frosted
		if (obj.isEnabled)
		{
			holder.frosted.setVisibility(View.GONE);
		}
		else
		{
			holder.frosted.setVisibility(View.VISIBLE);
		}

		// No APK?
		if (!obj.hasApk())
		{
			holder.noApk.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.noApk.setVisibility(View.GONE);
		}

		// Running?
		if (obj.isRunning)
		{
			// The kill action appears only for running apps; the other branch drops its listener
			// so a recycled row cannot kill the app it showed before.
			holder.running.setVisibility(View.VISIBLE);
			holder.actionKill.setVisibility(View.VISIBLE);
			holder.actionKill.setOnClickListener(new KillClickListener(this, obj));
			holder.actionKill.setEnabled(true);
		}
		else
		{
			holder.running.setVisibility(View.GONE);
			holder.actionKill.setVisibility(View.GONE);
			holder.actionKill.setOnClickListener(null);
			holder.actionKill.setEnabled(false);
		}

		// Startup?
		if (!obj.onBootReceivers.isEmpty() && obj.onBootReceivers.containsValue(true))
		{
			// Yellow when at least one boot receiver maps to true, e.g. {A=false, B=true}; a
			// non-empty map with only false values, e.g. {A=false}, falls to the lighter colour
			// below; an empty map hides the tag.
			holder.onBoot.setVisibility(View.VISIBLE);
			holder.onBoot.setTextColor(parent.getContext().getResources().getColor(R.color.yellow));
		}
		else if (!obj.onBootReceivers.isEmpty())
		{
			holder.onBoot.setVisibility(View.VISIBLE);
			holder.onBoot.setTextColor(parent.getContext().getResources().getColor(R.color.primary_light));
		}
		else
		{
			holder.onBoot.setVisibility(View.GONE);
		}

		// Expansion
		if (obj.equals(selectedObject))
		{
			// Only the selected app shows its action bar; every other row collapses it, including
			// recycled rows.
			holder.actions.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.actions.setVisibility(View.GONE);
		}

		PackageManager pm = parent.getContext().getPackageManager();
		// A package with no launch intent cannot be started from here, so the run action is hidden
		// and unhooked.
		if (pm.getLaunchIntentForPackage(obj.packageName) == null)
		{
			holder.actionRun.setEnabled(false);
			holder.actionRun.setOnClickListener(null);
			holder.actionRun.setVisibility(View.GONE);
		}
		else
		{
			holder.actionRun.setVisibility(View.VISIBLE);
			holder.actionRun.setText(R.string.run_now);
			holder.actionRun.setEnabled(true);
			holder.actionRun.setOnClickListener(new RunClickListener(this, obj));
		}

		// Export needs an APK that the app can read itself, or root to read it.
		if (obj.hasApk() && (obj.apkFile.canRead() || this.sdmContext.hasRoot()))
		{
			holder.actionExport.setVisibility(View.VISIBLE);
			holder.actionExport.setOnClickListener(new ExportClickListener(this, obj));
		}
		else
		{
			holder.actionExport.setVisibility(View.GONE);
		}

		// Removal is blocked when there is no APK, or for a system app without root whose APK path
		// contains /system/, e.g. /system/app/X/X.apk; with root the same app stays removable. The
		// button stays visible either way and only its text and state change.
		if (obj.apkFile == null
				|| (obj.isSystemApp && !this.sdmContext.hasRoot() && obj.apkFile.file.getAbsolutePath().contains("/system/")))
		{
			holder.actionRemove.setEnabled(false);
			holder.actionRemove.setOnClickListener(null);
			holder.actionRemove.setText(R.string.not_possible);
		}
		else
		{
			holder.actionRemove.setText(R.string.delete_app_hint);
			holder.actionRemove.setEnabled(true);
			holder.actionRemove.setOnClickListener(new RemoveClickListener(this, obj));
		}

		// Uninstalling while keeping data needs both root and device support.
		if (this.sdmContext.hasRoot() && this.sdmContext.canUninstallKeepingData())
		{
			holder.actionRemoveKeep.setVisibility(View.VISIBLE);
			holder.actionRemoveKeep.setOnClickListener(new RemoveKeepDataClickListener(this, obj));
		}
		else
		{
			holder.actionRemoveKeep.setOnClickListener(null);
			holder.actionRemoveKeep.setVisibility(View.GONE);
		}

		// Autostart, reset and frost all need root; without it they are hidden and their listeners
		// are dropped.
		if (!this.sdmContext.hasRoot())
		{
			holder.actionAutostart.setOnClickListener(null);
			holder.actionReset.setOnClickListener(null);
			holder.actionFroster.setOnClickListener(null);

			holder.actionAutostart.setVisibility(View.GONE);
			holder.actionReset.setVisibility(View.GONE);
			holder.actionFroster.setVisibility(View.GONE);
		}
		else
		{
			holder.actionReset.setVisibility(View.VISIBLE);
			holder.actionFroster.setVisibility(View.VISIBLE);

			// The autostart action only makes sense when the app has boot receivers.
			if (!obj.onBootReceivers.isEmpty())
			{
				holder.actionAutostart.setVisibility(View.VISIBLE);
				holder.actionAutostart.setEnabled(true);
				holder.actionAutostart.setOnClickListener(new AutostartClickListener(this, obj));
			}
			else
			{
				holder.actionAutostart.setVisibility(View.GONE);
				holder.actionAutostart.setEnabled(false);
			}

			holder.actionReset.setOnClickListener(new ResetClickListener(this, obj));
			// The label toggles with the current state: enabled apps offer frost, disabled ones
			// offer defrost.
			if (obj.isEnabled)
			{
				holder.actionFroster.setText(R.string.frost_app);
			}
			else
			{
				holder.actionFroster.setText(R.string.defrost_app);
			}
			holder.actionFroster.setOnClickListener(new FrostClickListener(this, obj));
		}
		return view;
	}

	@Override
	public final Filter getFilter()
	{
		if (this.filter == null)
		{
			this.filter = new AppControlFilter(this);
		}

		return this.filter;
	}
}
