/*
 * Browses the file system through an ExplorerWorker taken from the bound SDMService; the worker
 * holds the current directory, the listing, the clipboard and the space figures, and the fragment
 * only shows them. onActivityCreated asks the activity for the binder, and onBinderReady fetches
 * the worker and opens its directory. Each listing and each action is a Job on the service's pool
 * that, when done, reloads the adapter from the worker on the UI thread. The options menu and the
 * selection bar inflate the same menu and both go through onOptionsItemSelected, which reads the
 * checked rows at that moment.
 */
package eu.lorvebex.sdm.explorer;

import android.app.Fragment;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.lorvebex.sdm.ItemClickHandler;
import eu.lorvebex.sdm.SDMBinder;
import eu.lorvebex.sdm.SDMService;
import eu.lorvebex.sdm.SDMServiceActivity;
import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.BackgroundTask;
import eu.lorvebex.sdm.tools.OperationResult;
import eu.lorvebex.sdm.tools.ownerresearch.Owner;

import info.app.resources.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the explorer worker's current directory. Tapping a directory opens it and Up opens the
 * parent; the actions work on the entries selected with a long press. Listings and actions run on
 * the service's pool, and an action's answer is told in a toast.
 */
public class ExplorerFragment extends Fragment implements ItemClickHandler, AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {
    private ArrayAdapter<ExplorerObject> adapter;
    private ListView listView;
    private TextView pathView, spaceView;
    /**
     * Set while the selection bar is open, so an action can close it.
     */
    private ActionMode actionMode;
    private SDMService service;
    private ExplorerWorker worker;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_explorer, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        pathView = (TextView) v.findViewById(R.id.tv_path);
        spaceView = (TextView) v.findViewById(R.id.tv_space);
        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        adapter = new ExplorerAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Modal multiple choice opens an action mode on the first long press; its callbacks are
        // the MultiChoiceModeListener methods below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        ((SDMServiceActivity) getActivity()).requestBinder(this);
    }

    @Override
    public final void onBinderReady(SDMBinder binder) {
        service = binder.service;
        worker = (ExplorerWorker) service.getWorker(ExplorerWorker.class);
        // The start directory comes from the worker, not from this fragment, so a recreated
        // fragment opens where the worker last was.
        open(worker.currentDir);
    }

    private void open(File directory) {
        // currentDir is set before the rebuild runs, so the rebuild lists the new directory and
        // show() labels it.
        worker.currentDir = directory;
        // Passed false: the rebuild's return is ignored and no toast follows, but show() still
        // runs afterwards.
        service.runTask(new Job(false) {
            @Override
            String work() {
                worker.rebuild();
                return null;
            }
        });
    }

    private void show() {
        // Replaces the whole list with the worker's items; called on the UI thread from
        // Job.execute.
        adapter.clear();
        adapter.addAll(worker.getItems());
        pathView.setText(worker.currentDir.getAbsolutePath());
        spaceView.setText(getString(R.string.explorer_space, Formatter.formatFileSize(getActivity(), worker.freeSpace), Formatter.formatFileSize(getActivity(), worker.totalSpace)));
        // The path is stored with apply, which writes in the background.
        SdmContext.getInstance(getActivity()).getPreferences().edit().putString("explorer.savedPath", worker.currentDir.getAbsolutePath()).apply();
    }

    private String report(int successful, int total) {
        // Both strings take the two counts: 3 of 5 picks explorer_failed with 3 and 5, while 0 of
        // 0 counts as done.
        return getString(successful == total ? R.string.explorer_done : R.string.explorer_failed, successful, total);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ExplorerObject object = adapter.getItem(position);
        // Only directories react to a tap; a tap on a file does nothing.
        if (object.isDirectory()) {
            open(object.getFile());
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.explorer_menu, menu);
        // The actions on selected entries show in the selection's bar.
        menu.setGroupVisible(R.id.menu_group_selection, false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The checked rows are collected before the action mode is finished, because finishing a
        // modal selection clears the list's choices.
        final List<ExplorerObject> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            // The array can keep a position that was unchecked again with a false value, so only
            // true entries count.
            if (checked.valueAt(i)) selected.add(adapter.getItem(checked.keyAt(i)));
        }
        if (actionMode != null) {
            actionMode.finish();
        }
        if (id == R.id.menu_up) {
            // At the root getParentFile is null and Up does nothing.
            if (worker.currentDir.getParentFile() != null) open(worker.currentDir.getParentFile());
        } else if (id == R.id.menu_copy || id == R.id.menu_cut) {
            // Cut only marks the clipboard for moving; the files change at paste time.
            worker.addToClipboard(selected, id == R.id.menu_cut);
        } else if (id == R.id.menu_paste) {
            service.runTask(new Job(true) {
                @Override
                String work() {
                    // Pastes a copy of the clipboard's file list into the current directory, then
                    // refreshes so the listing shown afterwards holds the new files.
                    OperationResult result = worker.pasteFiles(new ArrayList<>(worker.clipboard.files), worker.currentDir, worker.clipboard.moveMode);
                    worker.refresh();
                    return report(result.successful, result.total);
                }
            });
        } else if (id == R.id.menu_delete) {
            service.runTask(new Job(true) {
                @Override
                String work() {
                    OperationResult result = worker.deleteObjects(selected);
                    return report(result.successful, result.total);
                }
            });
        } else if (id == R.id.menu_size) {
            service.runTask(new Job(true) {
                @Override
                String work() {
                    // A size of -1 is turned into the size-failed message.
                    long size = worker.calculateSize(selected);
                    return size == -1 ? getString(R.string.explorer_size_failed) : getString(R.string.explorer_size, Formatter.formatFileSize(getActivity(), size));
                }
            });
        } else if (id == R.id.menu_chmod && !selected.isEmpty()) {
            // Chmod needs at least one selected entry and prefills the first one's permissions;
            // rename needs exactly one and prefills its name.
            ask(selected, selected.get(0).getPermissions(), true);
        } else if (id == R.id.menu_rename && selected.size() == 1) {
            ask(selected, selected.get(0).file.getName(), false);
        } else {
            // Unhandled items, and chmod or rename with the wrong selection count, go to the
            // superclass.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Asks for a permission string such as "-rwxr-x---" and whether to go into folders (chmod), or
     * for a new name (rename), then runs that action.
     */
    private void ask(final List<ExplorerObject> selected, String text, final boolean chmod) {
        // Inflated without a parent, since the dialog supplies its own frame.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_explorer_input, null);
        final EditText input = (EditText) view.findViewById(R.id.et_input);
        final CheckBox recursive = (CheckBox) view.findViewById(R.id.cb_recursive);
        input.setText(text);
        recursive.setVisibility(chmod ? View.VISIBLE : View.GONE);
        new AlertDialog.Builder(getActivity()).setTitle(chmod ? R.string.explorer_chmod : R.string.explorer_rename).setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input and the checkbox are read here on the UI thread, before the
                        // job moves to the pool.
                        final String value = input.getText().toString();
                        final boolean intoFolders = recursive.isChecked();
                        service.runTask(new Job(true) {
                            @Override
                            String work() {
                                // Rename is reported as 1 or 0 out of 1. For chmod, a value under
                                // ten characters fails every entry, so with three selected the
                                // toast says 0 of 3.
                                if (!chmod) return report(worker.renameObject(selected.get(0), value) ? 1 : 0, 1);
                                // chmodObjects reads ten characters, as in "-rwxr-x---".
                                if (value.length() < 10) return report(0, selected.size());
                                OperationResult result = worker.chmodObjects(selected, value, intoFolders);
                                // Refreshes so the listing shown after the job has the new
                                // permissions.
                                worker.refresh();
                                return report(result.successful, result.total);
                            }
                        });
                    }
                }).show();
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Kept so onOptionsItemSelected can close the bar after an action.
        actionMode = mode;
        mode.getMenuInflater().inflate(R.menu.explorer_menu, menu);
        // The folder group is hidden here, as the selection group is hidden in the options menu.
        menu.setGroupVisible(R.id.menu_group_folder, false);
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False: the menu stays as onCreateActionMode built it.
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Shares the options handler, which also finishes this mode.
        return onOptionsItemSelected(item);
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        // Cleared so a later toolbar action does not finish a mode that is gone.
        actionMode = null;
    }

    /**
     * Nothing is tracked per check, because the selection is read when an item is clicked.
     */
    @Override
    public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    /**
     * Work for the service's pool; the listing is shown again when it is done. An action runs as
     * the worker's job (a rebuild starts and finishes its own), and its answer is told.
     */
    private abstract class Job extends BackgroundTask {
        /**
         * True for actions, which go through the worker's start check and report an answer; false
         * for listings.
         */
        private final boolean action;

        Job(boolean action) {
            this.action = action;
        }

        abstract String work();

        @Override
        public final void execute() {
            String answer = null;
            if (!action) {
                work();
            } else if (worker.tryStart()) {
                try {
                    answer = work();
                } finally {
                    // finishWork runs even when work throws, so the worker is not left started.
                    worker.finishWork();
                }
            } else {
                answer = getString(R.string.working);
            }
            // Copied to a final local so the Runnable can read it.
            final String message = answer;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message != null) Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    // show() runs after every job, with or without a message, so the list follows
                    // the worker's items.
                    show();
                }
            });
        }
    }

    /**
     * One line per object: its name, permissions, size and access level, and the names of its owners.
     */
    private final class ExplorerAdapter extends ArrayAdapter<ExplorerObject> {
        ExplorerAdapter() {
            super(getActivity(), R.layout.explorer_line);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given.
            View view = convertView != null ? convertView : getActivity().getLayoutInflater().inflate(R.layout.explorer_line, parent, false);
            ExplorerObject object = getItem(position);
            StringBuilder owners = new StringBuilder();
            if (object.owner != null) {
                // Labels are joined with ", ", so owners A and B give "A, B"; a null owner leaves
                // the line empty.
                for (Owner owner : object.owner.owners) owners.append(owners.length() > 0 ? ", " : "").append(owner.label);
            }
            ((TextView) view.findViewById(R.id.tv_name)).setText(object.file.getName());
            ((TextView) view.findViewById(R.id.tv_details)).setText(object.getPermissions() + "  " + Formatter.formatFileSize(getActivity(), object.size) + "  " + object.accessType);
            ((TextView) view.findViewById(R.id.tv_owner)).setText(owners);
            return view;
        }
    }
}
