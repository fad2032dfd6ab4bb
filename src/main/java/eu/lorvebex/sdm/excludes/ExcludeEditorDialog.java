/*
 * One dialog serves adding and editing: newInstance stores the exclude, or null, in the arguments,
 * onCreateDialog reads it back to choose the title and prefill the field, and OK reports through
 * the ExcludeChangeListener given to setListener.
 */
package eu.lorvebex.sdm.excludes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import eu.lorvebex.sdm.dialogs.ExcludeChangeListener;

import info.app.resources.R;

/**
 * Asks for an exclude's path, empty for a new exclude or filled with the one being edited. OK with
 * a path hands the old exclude (null when new) and the new one to the listener; an empty path adds
 * nothing.
 */
public class ExcludeEditorDialog extends DialogFragment {
    private ExcludeChangeListener listener;

    public static ExcludeEditorDialog newInstance() {
        // A null exclude in the arguments is what selects add mode in onCreateDialog.
        return newInstance(null);
    }

    public static ExcludeEditorDialog newInstance(Exclude exclude) {
        ExcludeEditorDialog dialog = new ExcludeEditorDialog();
        Bundle args = new Bundle();
        args.putParcelable("exclude", exclude);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ExcludeChangeListener listener) {
        // Must be set before OK is pressed, since the click calls it directly; it is not kept in
        // the arguments.
        this.listener = listener;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, ExcludeEditorDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Exclude oldExclude = getArguments().getParcelable("exclude");
        final EditText pathInput = new EditText(getActivity());
        // Plain text input without the multi-line flag.
        pathInput.setInputType(InputType.TYPE_CLASS_TEXT);
        pathInput.setHint(R.string.excludes_path_hint);
        if (oldExclude != null) pathInput.setText(oldExclude.path);
        return new AlertDialog.Builder(getActivity())
                .setTitle(oldExclude == null ? R.string.excludes_add : R.string.excludes_edit)
                .setView(pathInput)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is not trimmed, so a path of only spaces is not empty and is
                        // passed on as it is. Saving an edit without changing the path still hands
                        // an equal old and new exclude to the listener.
                        String path = pathInput.getText().toString();
                        if (!path.isEmpty()) listener.onExcludeReplaced(oldExclude, new Exclude(path));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
