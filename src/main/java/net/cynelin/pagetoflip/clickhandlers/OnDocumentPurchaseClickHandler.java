/*
 * Opens the purchase dialog for one document. onClick defers to an injected ClickInterceptor when
 * present and otherwise calls run, which builds BrowserPurchaseDialogFragment with the document
 * and shows it through the DialogFragmentStarter. The open handler also calls onClick with a null
 * view to start this flow.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import javax.inject.Inject;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.BrowserPurchaseDialogFragment;
import net.cynelin.pagetoflip.content.Document;

public class OnDocumentPurchaseClickHandler implements ClickHandler
{


  /**
   * Fragment tag under which the purchase dialog is shown.
   */
  public static final String DIALOG_PURCHASE = "DIALOG_PURCHASE";
  private Document mDocument;
  private Context mContext;
  private DialogFragmentStarter mDialogFragmentStarter;
  /**
   * Stays null when no activity was available at construction, so clicks then go straight to run.
   */
  @Inject
  ClickInterceptor mClickInterceptor;

  public OnDocumentPurchaseClickHandler(final Context context, final DialogFragmentStarter dialogFragmentStarter, final Document document, final ActivityProvider activityProvider)
  {
    mDocument = document;
    mContext = context.getApplicationContext();
    mDialogFragmentStarter = dialogFragmentStarter;
    final Activity activity = activityProvider.getActivity();
    // Injection is skipped without an activity, because the application is reached through it.
    if (activity != null)
    {
      ((Application) activity.getApplication()).inject(this);
    }
  }

  @Override
  public void onClick(final View v)
  {
    if (mClickInterceptor != null)
    {
      mClickInterceptor.onClick(mContext, mDialogFragmentStarter, v, this, mDocument);
    }
    else
    {
      run();
    }
  }

  @Override
  public void run()
  {
    // The dialog reads the document from the Document.KEY argument, the same key the other
    // handlers use.
    final Bundle arguments = new Bundle();
    arguments.putParcelable(Document.KEY, mDocument);
    BrowserPurchaseDialogFragment f = (BrowserPurchaseDialogFragment) Fragment.instantiate(mContext, BrowserPurchaseDialogFragment.class.getName(), arguments);
    // Shown through the starter, since only an application context is held here.
    mDialogFragmentStarter.showDialogFragment( f, DIALOG_PURCHASE);

  }
}
