/*
 * Asks the user to confirm a document download and shows its size once an asynchronous request
 * reports it. onCreateDialog reads the document from the arguments and starts the size request,
 * and onFileSize fills the size into the message. Off Wi-Fi, a file above the limit needs a second
 * press of the positive button: the first press only swaps in a warning and records it in mStatus.
 * After that the download starts, an analytics event is sent and the dialog closes.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;

public class DownloadDialogFragment extends DialogFragment implements View.OnClickListener,
        DocumentFileSizeTask.OnFileSizeListener {

    /**
     * In megabytes; the byte count from onFileSize is compared with it in bytes.
     */
    private static final int MAXFILESIZE = 1;

    /**
     * Value of mStatus once the size warning has been shown; the initial 0 means it has not been
     * shown yet.
     */
    private static final int FILESIZE_WARNING = 1;

    private Document mDocument;

    private Context mContext;

    private int mStatus;

    /**
     * Size in bytes, 0 until onFileSize arrives, so a press before then never triggers the
     * warning.
     */
    private int mFilesize;

    AlertDialog mDialog;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.common_note);
        builder.setMessage(getString(R.string.downloader_download_confirm_message_android_s, getString(R.string.browser_download_dialog_size_placeholder)))
                .setPositiveButton(R.string.common_yes, null)
                .setNegativeButton(R.string.common_no, null);

        final AlertDialog dialog = builder.create();
        // The positive button's own listener is set after the dialog is shown. It replaces the
        // builder's default handling, which would close the dialog on the first press and leave no
        // room for the warning step.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(DownloadDialogFragment.this);
            }
        });

        mDocument = getArguments().getParcelable(Document.KEY);

        String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);

        mDialog = dialog;
        // mDialog is set before the request starts, so an early reply can already update the
        // message.
        mDocument.getFileSize(mContext, authorisation, this);

        return dialog;
    }

    private void startDownload() {
        String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
        mDocument.download(mContext, authorisation);

        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory("Download Document") // Event.Category.
                .setAction(mDocument.getTitle()) // Category.Action.
                .build();

        ((Application) getActivity().getApplication()).getTracker().send(event);
    }

    @Override
    public void onFileSize(int size) {
        mFilesize = size;
        // The reply may come after the fragment is detached, when getString would fail, so it is
        // dropped then.
        if (mDialog != null && getActivity() != null) {
            mDialog.setMessage(getString(R.string.downloader_download_confirm_message_android_s, Formatter.formatFileSize(mContext, size)));
        }
    }

    @Override
    public void onClick(View view) {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // With a 1 MB limit the threshold is 1048576 bytes; a 2000000 byte file off Wi-Fi shows
        // the warning once, and the next press downloads.
        if (!wifi.isConnected() && mFilesize > MAXFILESIZE * 1024 * 1024 && mStatus != FILESIZE_WARNING) {
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                dialog.setMessage(getString(R.string.browser_download_filesize_confirm_message_s, MAXFILESIZE));
            }
            mStatus = FILESIZE_WARNING;
        } else {
            startDownload();
            dismiss();
        }
    }
}
