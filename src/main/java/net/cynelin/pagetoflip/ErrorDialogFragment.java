/*
 * Shows an error dialog whose message is a string resource id read from the arguments under
 * ERROR_MESSAGE. Only the Close button finishes the hosting activity; OK, like cancelling, just
 * closes the dialog. The activity check skips a click that arrives after the fragment has been
 * detached.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String ERROR_DIALOG = "ERROR_DIALOG";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expects an int resource id; a missing argument reads as 0.
        int message = getArguments().getInt(ERROR_MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(net.cynelin.pagetoflip.viewer.R.string.common_note);
        builder.setMessage(message);
        builder.setNegativeButton(net.cynelin.pagetoflip.viewer.R.string.common_close, this);
        builder.setPositiveButton(net.cynelin.pagetoflip.viewer.R.string.common_ok, this);
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Activity activity = getActivity();

        if (activity != null && which == Dialog.BUTTON_NEGATIVE) {
            activity.finish();
        }
    }
}
