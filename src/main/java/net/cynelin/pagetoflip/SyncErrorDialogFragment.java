package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells that the catalogue could not be loaded; shown when a sync failed and there is nothing to
 * browse.
 */
public class SyncErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has no listener, so it only closes the dialog; the fragment needs no arguments or
        // state.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_note)
                .setMessage(R.string.browser_sync_error_message)
                .setPositiveButton(R.string.common_ok, null)
                .create();
    }
}
