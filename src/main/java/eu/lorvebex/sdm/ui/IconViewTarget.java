package eu.lorvebex.sdm.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import eu.lorvebex.sdm.appcontrol.AppViewHolder;

/**
 * Shows a loaded icon in a list row, unless the row has been reused for another position since.
 */
public final class IconViewTarget {
	private final AppViewHolder holder;
	private final ImageView icon;
	private final ProgressBar progress;
	private final int position;

	public IconViewTarget(AppViewHolder holder, ImageView icon, ProgressBar progress) {
		this.holder = holder;
		this.icon = icon;
		this.progress = progress;
		this.position = holder.position;
	}

	/**
	 * Called on the main thread.
	 */
	public final void setBitmap(Bitmap bitmap) {
		if (holder.position != position) return;
		icon.setImageBitmap(bitmap);
		icon.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
	}
}
