package net.cynelin.pagetoflip.clickhandlers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.Map;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.content.Document;

/**
 * Handles clicks on delete buttons. Displays an alert dialog
 * to confirm the specified user action (yes/no).
 */
public class OnDocumentDeleteClickHandler implements View.OnClickListener {

    private Document mDocument;
    private OnDeleteListener mOnDeleteListener;
    private ActivityProvider mActivityProvider;

    private Context mContext;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param document The document.
     * @param onDeleteListener The listener.
     */
    public OnDocumentDeleteClickHandler(
            final Context context,
            final Document document,
            final OnDeleteListener onDeleteListener,
            final ActivityProvider activityProvider) {
        // The application context is kept so the handler doesn't pin an activity; dialogs still
        // use the provided activity.
        mContext = context.getApplicationContext();
        mDocument = document;
        mOnDeleteListener = onDeleteListener;
        mActivityProvider = activityProvider;
    }

    @Override
    public void onClick(final View v) {
        showDeleteConfirmDialog();
    }

    private void showDeleteConfirmDialog() {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(mActivityProvider.getActivity());

        builder.setTitle(R.string.common_note);
        // Documents deleted on the server get a different message because their row is removed
        // entirely, not just reset.
        if(mDocument.isServerDeleted() ) {
            builder.setMessage(mContext.getString(R.string.mydocuments_delete_on_server_deleted_confirm_dialog_message_s, mDocument.getTitle()));
        } else {
            builder.setMessage(mContext.getString(R.string.mydocuments_delete_confirm_message_s, mDocument.getTitle()));
        }
        builder.setPositiveButton(
                R.string.common_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which
                    ) {
                        // The listener runs before the files and database are touched, so it sees
                        // the document as it was.
                        mOnDeleteListener.onDelete(mDocument);
                        removeZip();
                        Map<String, String> event = new HitBuilders.EventBuilder()
                                .setCategory("Delete Document")
                                .setAction(mDocument.getTitle())
                                .build();
                        ((Application) mActivityProvider.getActivity().getApplication()).getTracker().send(event);
                    }
                });
        // A null listener just dismisses the dialog; nothing is deleted.
        builder.setNegativeButton(R.string.common_no, null);
        builder.show();
    }

    /**
     * Removes a downloaded zip file.
     */
    private void removeZip() {
        if (mDocument.getSdPath() != null) {
            // getSdPath() is appended directly, so it must start with a path separator.
            final String path = mContext.getExternalFilesDir("") + mDocument.getSdPath();
            deleteFiles(new File(path));
        }
        updateDatabase();
    }

    /**
     * Deletes files.
     *
     * @param file The delete file.
     */
    private void deleteFiles(File file) {
        if (file.exists()) {
            try {
                // Pass the path as one argument so spaces in it are not split
                final String[] deleteCmd = {"rm", "-r", file.getAbsolutePath()};
                final Runtime runtime = Runtime.getRuntime();
                // Awaited, so that the files are gone when updateDatabase runs; destroy closes the
                // process's streams.
                final Process process = runtime.exec(deleteCmd);
                process.waitFor();
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the document to undownloaded in the database asynchronously,
     * or deletes its row if it was deleted on the server.
     */
    private void updateDatabase() {
        final ContentResolver contentResolver = mContext.getContentResolver();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).
                        authority(mContext.getPackageName() + ".documents").
                        appendPath("documents").build();
                // The id is formatted directly into the selection, e.g. "_id = 42"; no selection
                // args are used.
                final String selection = String.format("%s = %s", "_id", mDocument.getId());
                if(mDocument.isServerDeleted()) {
                    // A document deleted on the server has no remote copy left, so its row is
                    // removed rather than reset to undownloaded.
                    contentResolver.delete(uri, selection, null);
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("downloaded", false);
                    // An empty sd_url together with downloaded=false marks the document as not on
                    // the device.
                    contentValues.put("sd_url", "");
                    // Despite the name, downloaded_date records when the download was removed.
                    contentValues.put("downloaded_date", System.currentTimeMillis());
                    contentResolver.update(uri, contentValues, selection, null);
                }

                return null;
            }
        }.execute();
    }

    /**
     * Listener for confirmed delete actions.
     */
    public interface OnDeleteListener {
        /**
         * Executed when delete is confirmed.
         *
         * @param document The document.
         */
        public void onDelete(Document document);
    }
}
