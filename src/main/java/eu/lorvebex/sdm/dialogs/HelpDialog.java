package eu.lorvebex.sdm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

/**
 * Shows a help text with an OK button.
 */
public class HelpDialog extends DialogFragment {

    public static HelpDialog newInstance(String text) {
        HelpDialog dialog = new HelpDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the dialog through the transaction; cancelable says whether back or a touch outside
     * closes it.
     */
    public void show(FragmentTransaction transaction, String tag, boolean cancelable) {
        setCancelable(cancelable);
        show(transaction, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("text"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
