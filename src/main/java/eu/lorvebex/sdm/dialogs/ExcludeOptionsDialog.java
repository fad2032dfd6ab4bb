/*
 * Builds a list dialog for one exclude from its arguments: the caller gets it from newInstance and
 * calls show, and a tap on an item goes to the ExcludeActionListener passed in.
 */
package eu.lorvebex.sdm.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import eu.lorvebex.sdm.excludes.Exclude;
import eu.lorvebex.sdm.excludes.ExcludeActionListener;

import info.app.resources.R;

/**
 * Offers Edit and Remove for one exclude and hands the choice to the listener.
 */
public class ExcludeOptionsDialog extends DialogFragment {
    private ExcludeActionListener listener;

    public static ExcludeOptionsDialog newInstance(String title, Exclude exclude, ExcludeActionListener listener) {
        ExcludeOptionsDialog dialog = new ExcludeOptionsDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putParcelable("exclude", exclude);
        dialog.setArguments(args);
        // Title and exclude travel in the arguments and are read back in onCreateDialog, while the
        // listener is held only in this field.
        dialog.listener = listener;
        return dialog;
    }

    public void show(Activity activity) {
        // The class name serves as the fragment tag.
        show(activity.getFragmentManager(), ExcludeOptionsDialog.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back through Exclude.CREATOR and handed to the listener as it is.
        final Parcelable exclude = getArguments().getParcelable("exclude");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setItems(R.array.excludes_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The items are Edit, Remove.
                        if (which == 0) {
                            listener.onExcludeEdit(exclude);
                        } else {
                            // Any index other than 0 counts as Remove.
                            listener.onExcludeRemoved(exclude);
                        }
                    }
                })
                .create();
    }
}
