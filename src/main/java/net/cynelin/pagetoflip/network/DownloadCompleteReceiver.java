/*
 * Waits for DownloadManager to report that one particular download has finished. On success it
 * registers the file with the system as a completed, scannable PDF and then notifies the handler.
 * After handling a broadcast for its own id, it unregisters itself from the application context,
 * whether or not the download succeeded. Each instance therefore reacts to its download at most
 * once.
 */
package net.cynelin.pagetoflip.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import net.cynelin.pagetoflip.PageToFlip;

/**
 * BroadcastReceiver to get the DOWNLOAD_COMPLETE intent
 *
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    private final long mDownloadId;
    private final DownloadCompleteHandler mCompleteHandler;

    public DownloadCompleteReceiver(long downloadId, DownloadCompleteHandler completeHandler) {
        this.mDownloadId = downloadId;
        this.mCompleteHandler = completeHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Another download's completion is not this one's.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != this.mDownloadId) {
            // An early return keeps the receiver registered, so it is still waiting when its own
            // id arrives.
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(this.mDownloadId);
        Cursor cursor = manager.query(query);
        if(cursor != null) {
            try {
                // moveToFirst is false when DownloadManager no longer knows the id. Failed or
                // unfinished downloads skip the block and simply unregister.
                if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        == DownloadManager.STATUS_SUCCESSFUL) {
                    String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    long size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // The two true arguments make the file visible to the media scanner and show a
                    // completion notification. The MIME type is fixed to PDF.
                    manager.addCompletedDownload(title, context.getApplicationInfo().packageName, true, "application/pdf", path, size, true);

                    if(this.mCompleteHandler != null) {
                        this.mCompleteHandler.onDownloadComplete(this.mDownloadId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Errors are logged and reported, and unregistering below still happens.
                PageToFlip.onError(e);
            } finally {
                cursor.close();
            }
        }

        // Also runs when the query returned no cursor, so the receiver never stays registered
        // after its id has arrived.
        finish(context);
    }

    private void finish(Context context) {
        // The receiver is registered on the application context, so it must be unregistered from
        // that same context.
        context.getApplicationContext().unregisterReceiver(this);
    }

    interface DownloadCompleteHandler {
        void onDownloadComplete(long downloadId);
    }
}
