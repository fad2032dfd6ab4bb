/*
 * Shows the user's excludes in a list, optionally followed by the default excludes, and applies
 * add, edit and remove actions through the core's exclude manager. onCreateView sets listView, and
 * onActivityCreated then attaches the adapter and the long-press listener and fills the list, so
 * both must have run before refreshList is used. Dialogs report back through onExcludeReplaced,
 * onExcludeRemoved and onExcludeEdit; each change goes to the exclude manager and is followed by a
 * full rebuild of the list. The options menu toggles whether the defaults are shown and swaps the
 * toggle's icon to match.
 */
package eu.lorvebex.sdm.excludes;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.dialogs.ExcludeChangeListener;
import eu.lorvebex.sdm.dialogs.HelpDialog;

import info.app.resources.R;

import java.util.ArrayList;
import java.util.List;

public class ExcludesManagerFragment extends Fragment implements ExcludeChangeListener, ExcludeActionListener {
    /**
     * Package-visible so the long-press listener can look up the row's Exclude; null until
     * onActivityCreated runs.
     */
    ExcludesAdapter adapter;
    /**
     * When true, the defaults are appended after the user's excludes; starts false, so only the
     * user's own entries show at first.
     */
    private boolean showDefaults = false;
    private ListView listView;
    private SdmContext sdmCore;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The core is looked up from the application context, so this fragment does not hold the
        // activity through it.
        sdmCore = SdmContext.getInstance(getActivity().getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_excludesmanager_layout, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call Android never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        adapter = new ExcludesAdapter();
        listView.setOnItemLongClickListener(new ExcludeLongClickListener(this));
        listView.setAdapter(adapter);
        refreshList();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.excludes_manager_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_defaults);
        // Collapse icon while defaults are shown, expand icon while hidden; the
        // invalidateOptionsMenu call in onOptionsItemSelected makes this run again after each
        // toggle.
        if (showDefaults) {
            menuItem.setIcon(R.drawable.ic_action_collapse);
        } else {
            menuItem.setIcon(R.drawable.ic_action_expand);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            ExcludeEditorDialog excludeEditor = ExcludeEditorDialog.newInstance();
            excludeEditor.setListener(this);
            excludeEditor.show(getFragmentManager());
        } else if (item.getItemId() == R.id.menu_help) {
            // The help text is the formatted triplet string, a blank line, then the general
            // excludes help.
            String text = getString(R.string.good_okay_bad_triplet, "/Android/data/", "/Android/", "Android") + "\n\n" + getString(R.string.excludes_help);
            HelpDialog.newInstance(text).show(getFragmentManager().beginTransaction(), HelpDialog.class.getCanonicalName(), true);
        } else if (item.getItemId() == R.id.menu_defaults) {
            // Flipping the flag, redrawing the menu and rebuilding the list must happen together
            // so the icon and the list agree.
            showDefaults = !showDefaults;
            getActivity().invalidateOptionsMenu();
            refreshList();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onExcludeReplaced(Exclude oldExclude, Exclude newExclude) {
        // A null oldExclude only adds the new one; a non-null one is removed first, so an edited
        // exclude replaces its old version instead of appearing twice.
        if (oldExclude != null) {
            sdmCore.getExcludeManager().removeExclude(oldExclude);
        }
        sdmCore.getExcludeManager().addExclude(newExclude);
        refreshList();
    }

    @Override
    public final void onExcludeRemoved(Parcelable excludeParcel) {
        // The cast requires that the parcel handed back by the dialog is an Exclude.
        sdmCore.getExcludeManager().removeExclude((Exclude) excludeParcel);
        refreshList();
    }

    @Override
    public final void onExcludeEdit(Parcelable excludeParcel) {
        // The editor is opened with the chosen exclude and reports its result through
        // onExcludeReplaced on this fragment.
        ExcludeEditorDialog excludeEditor = ExcludeEditorDialog.newInstance((Exclude) excludeParcel);
        excludeEditor.setListener(this);
        excludeEditor.show(getFragmentManager());
    }

    /**
     * Builds the rows as user excludes first, then defaults when showDefaults is set, and swaps
     * them into the adapter's own list in place. Because adapter must exist, this only works after
     * onActivityCreated.
     */
    private void refreshList() {
        List<Exclude> items = new ArrayList<>();
        items.addAll(sdmCore.getExcludeManager().getExcludes());
        if (showDefaults) {
            items.addAll(sdmCore.getExcludeManager().getDefaults());
        }

        adapter.excludes.clear();
        adapter.excludes.addAll(items);
        // The adapter is told its backing list changed so the ListView redraws with the new rows.
        adapter.notifyDataSetChanged();
    }
}
