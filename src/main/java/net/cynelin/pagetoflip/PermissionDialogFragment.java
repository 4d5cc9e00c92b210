/*
 * Explains why storage access is needed before the runtime permission request is made. OK asks the
 * target fragment to request it, so that fragment's onRequestPermissionsResult handles the answer;
 * No just dismisses the dialog.
 */
package net.cynelin.pagetoflip;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class PermissionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.downloadmanager_permission_explain_title)
				.setMessage(R.string.downloadmanager_permission_explain_message)
				.setPositiveButton(R.string.common_ok, this)
				.setNegativeButton(R.string.common_no, null)
				.create();
	}

	/**
	 * Requires setTargetFragment to have been called before showing, as PageDownloadFragment does;
	 * without a target, getTargetFragment returns null and this call fails.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Requested by the fragment that showed this dialog, which gets the result.
		getTargetFragment().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
	}
}
