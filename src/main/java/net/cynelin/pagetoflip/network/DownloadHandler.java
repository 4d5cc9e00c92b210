package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import net.cynelin.pagetoflip.R;

/**
 * Class to handle a download of a PDF File
 *
 */
public class DownloadHandler implements DownloadCompleteReceiver.DownloadCompleteHandler {
    private final Context mContext;
    private final HashMap<Long, File> mFileIdMap;

    /**
     * One instance for the process. Each getInstance call adds its id-to-file entry to the shared
     * map.
     */
    private static DownloadHandler sInstance;

    /**
     * get the Instance for a downloadId
     *
     * @param context
     * @param downloadId
     * @param file
     * @return class Instance
     */
    public static DownloadHandler getInstance(Context context, long downloadId, File file) {
        if(sInstance == null) {
            sInstance = new DownloadHandler(context);
        }

        sInstance.mFileIdMap.put(downloadId, file);
        return sInstance;
    }

    private DownloadHandler(Context context) {
        // Keeps only the application context, so no Activity is held by the static instance.
        this.mContext = context.getApplicationContext();

        this.mFileIdMap = new HashMap<Long, File>();
    }

    /**
     * Method which is calles when the Download is completely.
     * Fires an ACTION_SEND intent withe the Downloaded PDF as stream
     *
     * @param downloadId
     */
    @Override
    public void onDownloadComplete(long downloadId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Needed because starting an activity from the application context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Removing the entry makes each id fire at most once. An unknown or already handled id
        // does nothing.
        File file = this.mFileIdMap.remove(downloadId);
        if(file != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
            intent.setType("application/pdf");

            String title = this.mContext.getString(R.string.downloadmanager_download_chooser_message);
            Intent chooser = Intent.createChooser(intent, title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.mContext.startActivity(chooser);
        }
    }
}
