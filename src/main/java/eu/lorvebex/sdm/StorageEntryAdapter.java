/*
 * List adapter for the storage-access screen. Each row reuses a recycled two-line view or inflates
 * one, shows the entry's label on top, and below it the mount path inside a mapped or unmapped
 * message.
 */
package eu.lorvebex.sdm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.i07bd.i12e4d.R;

import java.util.List;

/**
 * Shows each volume's label, and its mount point with whether a documents tree is mapped to it.
 */
final class StorageEntryAdapter extends BaseAdapter {
	private final Context context;
	private final List entries;

	StorageEntryAdapter(Context context, List entries) {
		this.context = context;
		this.entries = entries;
	}

	@Override
	public final int getCount() {
		return entries.size();
	}

	@Override
	public final Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Casts the raw list element, so every element must be a StorageEntry. Any other type fails
	 * here with a ClassCastException.
	 */
	final StorageEntry getEntry(int position) {
		return (StorageEntry) entries.get(position);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		StorageEntry entry = getEntry(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(entry.label);
		// The message is chosen by whether the volume has a documents provider URI, and the mount
		// path fills the message's argument.
		int state = entry.fileSystem.documentsProviderUri != null ? R.string.storage_mapped : R.string.storage_unmapped;
		((TextView) convertView.findViewById(android.R.id.text2)).setText(context.getString(state, entry.fileSystem.mountPoint.getPath()));
		return convertView;
	}
}
