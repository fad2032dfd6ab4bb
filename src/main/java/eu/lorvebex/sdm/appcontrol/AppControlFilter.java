/*
 * Narrows the adapter's items on the Filter's background thread. Then, on the UI thread, it swaps
 * in the result as displayedItems and redraws the list.
 */
package eu.lorvebex.sdm.appcontrol;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the adapter's apps whose label or package name contains the text, ignoring case.
 */
final class AppControlFilter extends Filter
{
	final AppControlAdapter adapter;

	AppControlFilter(AppControlAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	protected final FilterResults performFiltering(CharSequence constraint)
	{
		// A null constraint becomes "", which every string contains, so all items pass. The match
		// ignores case: "CAM" matches "com.example.camera".
		String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
		List<AppControlObject> matches = new ArrayList<AppControlObject>();
		// Walks a copy of the items list rather than the adapter's own list.
		for (AppControlObject obj : new ArrayList<AppControlObject>(this.adapter.items))
		{
			if (obj.label.toLowerCase(Locale.ROOT).contains(text) || obj.packageName.toLowerCase(Locale.ROOT).contains(text))
			{
				matches.add(obj);
			}
		}
		FilterResults results = new FilterResults();
		results.values = matches;
		results.count = matches.size();
		return results;
	}

	@Override
	protected final void publishResults(CharSequence constraint, FilterResults results)
	{
		// Only the displayed list changes; the full list stays whole for the next filter.
		this.adapter.displayedItems = (List) results.values;
		this.adapter.notifyDataSetChanged();
	}
}
