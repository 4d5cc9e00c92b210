package net.cynelin.pagetoflip.generation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import net.cynelin.pagetoflip.PasswordException;
import net.cynelin.pagetoflip.R;

/**
 * Tells the user that a PDF import failed. Closing the dialog ends the activity that started the
 * import. Argument "data": an Intent with the extras "Source Uri" (String) and "Throwable".
 */
public class ImportErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any extra may be missing; the dialog then shows the general message with an empty name.
        Intent data = getArguments() != null ? getArguments().getParcelable("data") : null;
        String source = data != null ? data.getStringExtra("Source Uri") : null;
        Throwable throwable = data != null ? (Throwable) data.getSerializableExtra("Throwable") : null;

        // The file name is enough to tell the user which import failed.
        String name = source != null ? Uri.parse(source).getLastPathSegment() : null;
        // A URI without a path segment, such as an opaque one, falls back to the whole source
        // text.
        if (TextUtils.isEmpty(name)) {
            name = source != null ? source : "";
        }
        // Only a PasswordException picks the password message; any other Throwable, or none, gets
        // the general one.
        int message = throwable instanceof PasswordException
                ? R.string.import_error_password_message_s : R.string.import_error_message_s;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.common_note);
        builder.setMessage(getString(message, name));
        builder.setPositiveButton(R.string.common_close, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        finishActivity();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside also ends the activity, the same as the close button.
        super.onCancel(dialog);
        finishActivity();
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
