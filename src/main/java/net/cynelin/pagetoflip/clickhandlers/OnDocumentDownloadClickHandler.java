/*
 * Decides which dialog a download tap opens for one document. If an interceptor was injected, the
 * click is handed to it together with this handler, so the interceptor can call run() later or not
 * at all; otherwise run() is called at once. run() checks whether the document needs a purchase
 * that is missing while no login is stored. In that case it shows the purchase dialog, and
 * otherwise the download dialog, both given the document as a parcelable argument through the
 * supplied DialogFragmentStarter.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import javax.inject.Inject;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.DownloadDialogFragment;
import net.cynelin.pagetoflip.UpdateToPurchaseDialogFragment;
import net.cynelin.pagetoflip.content.Document;

/**
 * Handles clicks on document download buttons. If the document needs a
 * purchase that is missing and the user is not logged in, the purchase
 * dialog is shown, otherwise the download dialog. An injected
 * {@link ClickInterceptor} may intercept the click first.
 */
public class OnDocumentDownloadClickHandler implements ClickHandler {

    /**
     * Tag for the download dialog; it is public, so other classes can refer to it.
     */
    public static final String DIALOG_DOWNLOAD = "DIALOG_DOWNLOAD";
    /**
     * Set by injection only when an activity was available at construction; otherwise it stays
     * null and clicks go straight to run().
     */
    @Inject ClickInterceptor mClickInterceptor;

    private Context mContext;
    private Document mDocument;
    private DialogFragmentStarter mDialogFragmentStarter;

    public OnDocumentDownloadClickHandler(
            final Context context,
            final DialogFragmentStarter dialogFragmentStarter,
            final Document document,
            final ActivityProvider activityProvider
    ) {
        mDocument = document;
        mDialogFragmentStarter = dialogFragmentStarter;
        // Stores the application context, which outlives any activity; it is used for preferences
        // and for fragment instantiation.
        mContext = context.getApplicationContext();
        FragmentActivity activity = activityProvider.getActivity();
        if(activity != null) {
            ((Application) activity.getApplication()).inject(this);
        }
    }

    @Override
    public void onClick(final View v) {
        if (mClickInterceptor != null) {
            mClickInterceptor.onClick(mContext, mDialogFragmentStarter, v, this, mDocument);
        } else {
            run();
        }
    }

    @Override
    public void run() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A null or empty value means no login is stored.
        String authorisation = prefs.getString("net.cynelin.pagetoflip.LOGIN", null);


        // All three must hold for the purchase dialog: a non-empty server purchase id,
        // hasPurchaseSync returning false for it, and no stored login. For example, a set purchase
        // id that is not purchased, with a login stored, gives the download dialog. An empty
        // purchase id always gives the download dialog.
        if (!TextUtils.isEmpty(mDocument.getPurchaseIdServer()) && !IabHelper.hasPurchaseSync(mDocument.getPurchaseIdServer()) && TextUtils.isEmpty(authorisation)) {
            // The document needs a purchase that is missing and the user is not logged in
            final Bundle arguments = new Bundle();
            arguments.putParcelable(Document.KEY, mDocument);
            final UpdateToPurchaseDialogFragment f = (UpdateToPurchaseDialogFragment)
                    Fragment.instantiate(mContext, UpdateToPurchaseDialogFragment.class.getName(), arguments);
            // Uses the tag defined in OnDocumentOpenClickHandler, so both handlers show this
            // dialog under the same tag.
            mDialogFragmentStarter.showDialogFragment(f, OnDocumentOpenClickHandler.UPDATE_TO_PURCHASE);
        } else {
            final Bundle arguments = new Bundle();
            arguments.putParcelable(Document.KEY, mDocument);
            final DownloadDialogFragment f = (DownloadDialogFragment)
                    Fragment.instantiate(mContext, DownloadDialogFragment.class.getName(), arguments);
            mDialogFragmentStarter.showDialogFragment(f, DIALOG_DOWNLOAD);
        }
    }
}
