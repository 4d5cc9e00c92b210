/*
 * Asks the user to confirm stopping a download and, on yes, cancels the download task of the
 * Document passed in the fragment arguments under Document.KEY.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

public class StopDownloadDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.common_note);
        builder.setMessage(R.string.browser_download_stop_confirm_message);
        builder.setPositiveButton(R.string.common_yes, this);
        builder.setNegativeButton(R.string.common_no, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button uses this listener, so which is not checked, and No simply
        // closes the dialog. A missing document, or a document without a download task, leaves
        // nothing to cancel.
        final Bundle args = getArguments();
        Document document = args.getParcelable(Document.KEY);
        DocumentDownloadTask downloadTask = null;
        if (document != null) {
            downloadTask = document.getDownloadTask();
        }

        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }
}
