package eu.lorvebex.sdm.ui;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the list of items it shows. A filter may replace displayedItems.
 */
public abstract class ListItemAdapter extends BaseAdapter {
	public List displayedItems = new ArrayList();

	/**
	 * Shows a copy of the items; null shows none.
	 */
	public void setItems(List items) {
		displayedItems = items == null ? new ArrayList() : new ArrayList(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return displayedItems.size();
	}

	@Override
	public Object getItem(int position) {
		return displayedItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
