/*
 * Confirms and then removes a downloaded document from the device. On OK, the document's folder
 * under the app's external files directory is deleted recursively. Its row in the documents
 * content provider is then updated on a background task: the row is deleted if the server removed
 * the document, and otherwise marked not downloaded with an empty sd_url. The database step runs
 * even when no files were deleted.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.io.IOException;

import net.cynelin.pagetoflip.content.Document;

public class KillSwitchDialogFragment extends DialogFragment implements
        DialogInterface.OnClickListener {

    /**
     * Read from the arguments when the dialog is built; the click handler and the background task
     * both use it.
     */
    protected Document mDocument;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDocument = getArguments().getParcelable(Document.KEY);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_note)
                .setMessage(R.string.mydocuments_kill_switch_message)
                .setPositiveButton(R.string.common_ok, this)
                .setNegativeButton(R.string.common_no, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        removeZip();
    }

    private void removeZip() {
        if (mDocument.getSdPath() != null) {
            File baseDir = getActivity().getExternalFilesDir("");
            if (baseDir != null) {
                // Plain string concatenation, so the stored path needs its own leading separator:
                // base /x/files and /doc1 give /x/files/doc1.
                String path = baseDir + mDocument.getSdPath();
                File target = new File(path);
                try {
                    // Deletes only when the resolved path lies strictly inside the base directory.
                    // /doc1/../../y resolves to /x/y, outside /x/files, and is skipped; the base
                    // directory itself fails the separator check.
                    String basePath = baseDir.getCanonicalPath();
                    String targetPath = target.getCanonicalPath();
                    if (targetPath.startsWith(basePath + File.separator)) {
                        deleteFiles(target);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        updateDatabase();
    }

    /**
     * Deletes depth first, children before their directory, since a directory can only be deleted
     * once it is empty; listFiles gives null on an I/O error, and those children are then skipped.
     */
    private void deleteFiles(File directory) {
        if  (directory.exists()) {
            try {
                if (directory.isDirectory()) {
                    File[] children = directory.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            deleteFiles(child);
                        }
                    }
                }
                directory.delete();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateDatabase() {
        // capture the context now, the fragment may be detached once the task runs
        final Context context = getActivity();
        final ContentResolver contentResolver = getActivity().getContentResolver();

        AsyncTask<Void, Void, Void> documentTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Uri contentUri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(context.getPackageName() + ".documents")
                        .appendPath("documents")
                        .build();

                // Selects the row by the document's id, written straight into the where clause.
                String selection = String.format("%s = %s", "_id", mDocument.getId());

                if (mDocument.isServerDeleted()) {
                    contentResolver.delete(contentUri, selection, null);
                } else {
                    ContentValues values = new ContentValues();
                    // Set new info
                    values.put("downloaded", false);
                    values.put("sd_url", "");

                    contentResolver.update(contentUri, values, selection, null);
                }
                return null;
            }
        };
        documentTask.execute();
    }

}
