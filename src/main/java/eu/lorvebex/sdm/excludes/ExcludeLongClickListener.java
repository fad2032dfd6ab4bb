/*
 * Handles a long press on a row of the excludes list: it takes the Exclude at that position from
 * the fragment's adapter and opens an options dialog for it, with the fragment as the dialog's
 * listener.
 */
package eu.lorvebex.sdm.excludes;

import android.view.View;
import android.widget.AdapterView;

import eu.lorvebex.sdm.dialogs.ExcludeOptionsDialog;

final class ExcludeLongClickListener implements AdapterView.OnItemLongClickListener {
    final ExcludesManagerFragment fragment;

    ExcludeLongClickListener(ExcludesManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Exclude exclude = fragment.adapter.getExclude(position);
        ExcludeOptionsDialog.newInstance(exclude.path, exclude, fragment).show(fragment.getActivity());
        // Returning true marks the long press as consumed.
        return true;
    }
}
