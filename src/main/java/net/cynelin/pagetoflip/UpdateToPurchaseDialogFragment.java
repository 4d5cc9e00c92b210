/*
 * Asks the user whether to buy a document and, on yes, opens a BrowserPurchaseDialogFragment for
 * the same document. The document is read from the arguments under Document.KEY when the dialog is
 * built, so the caller must supply it there; onClick passes it on unchanged in new arguments.
 * Choosing no only closes the dialog.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import net.cynelin.pagetoflip.content.Document;

public class UpdateToPurchaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    protected Document mDocument;
    protected Context mContext;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept as the application context for instantiating the next fragment in onClick.
        mContext = getActivity().getApplicationContext();
        mDocument = getArguments().getParcelable(Document.KEY);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.common_note);
        builder.setMessage(R.string.downloader_update_to_purchase_message);
        builder.setPositiveButton(R.string.common_yes, this);
        // A null listener means No just closes the dialog.
        builder.setNegativeButton(R.string.common_no, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Bundle arguments = new Bundle();
                arguments.putParcelable(Document.KEY, mDocument);
                // Built with Fragment.instantiate and an arguments bundle, so the next dialog
                // receives the document the same way this one did.
                BrowserPurchaseDialogFragment f = (BrowserPurchaseDialogFragment)
                        Fragment.instantiate(mContext, BrowserPurchaseDialogFragment.class.getName(), arguments);
                // Shown with the tag DIALOG_PURCHASE on this fragment's manager.
                f.show(getFragmentManager(), "DIALOG_PURCHASE");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

}
