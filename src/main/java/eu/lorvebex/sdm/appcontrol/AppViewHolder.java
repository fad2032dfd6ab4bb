package eu.lorvebex.sdm.appcontrol;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.lorvebex.sdm.ui.CheckableLinearLayout;

/**
 * The views of one app list row, kept in the row's tag. position is the row it shows now.
 */
public final class AppViewHolder
{
	final View view;
	public int position;
	ImageView icon;
	ProgressBar iconProgress;
	TextView appName;
	TextView packageName;
	TextView size;
	TextView systemPackage;
	TextView frosted;
	TextView noApk;
	TextView running;
	TextView onBoot;
	CheckableLinearLayout rowLayout;
	LinearLayout actions;
	TextView actionRun;
	TextView actionKill;
	TextView actionExport;
	TextView actionRemove;
	TextView actionAutostart;
	TextView actionFroster;
	TextView actionReset;
	TextView actionRemoveKeep;

	AppViewHolder(View view)
	{
		this.view = view;
	}
}
