/*
 * Shows a cancelable progress dialog whose message comes from the fragment arguments, and forwards
 * cancel events to a listener held through a weak reference.
 */
package net.cynelin.pagetoflip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.lang.ref.WeakReference;

public class ProgressDialogFragment extends DialogFragment {

    public static final String PROGRESS_DIALOG_MESSAGE_KEY = "PROGRESS_DIALOG_MESSAGE_KEY";
    /**
     * Held weakly, so the caller must keep its own reference; once the listener has been
     * collected, cancels are no longer forwarded.
     */
    private WeakReference<DialogInterface.OnCancelListener> mOnCancelListener;

    public ProgressDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is created; a missing message key leaves the
        // dialog without text.
        String text = getArguments().getString(PROGRESS_DIALOG_MESSAGE_KEY);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        if (text != null)
            dialog.setMessage(text);

        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = new WeakReference<>(listener);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        DialogInterface.OnCancelListener listener = null;
        // The null check covers the case where setOnCancelListener was never called.
        if (mOnCancelListener != null)
            listener = mOnCancelListener.get();

        if (listener != null) {
            listener.onCancel(dialog);
        }
    }
}
