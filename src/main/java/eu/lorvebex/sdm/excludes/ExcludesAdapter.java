/*
 * Adapts the public excludes list to simple_list_item_1 rows; callers that replace or change the
 * list must notify the adapter themselves, since nothing here watches it.
 */
package eu.lorvebex.sdm.excludes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per exclude, showing its path.
 */
public class ExcludesAdapter extends BaseAdapter {
    public List<Exclude> excludes = new ArrayList<>();

    public Exclude getExclude(int position) {
        return excludes.get(position);
    }

    @Override
    public int getCount() {
        return excludes.size();
    }

    @Override
    public Object getItem(int position) {
        return getExclude(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and only their text is replaced.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getExclude(position).path);
        return convertView;
    }
}
