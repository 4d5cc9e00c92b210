/*
 * Decides what happens when a document is tapped. run chooses between a new-version dialog,
 * opening the local copy, or the purchase, download and online paths, and openDocument starts
 * CurlActivity with the document, page and tracking extras. onClick hands the decision to an
 * injected ClickInterceptor when there is one, passing this handler so the interceptor can call
 * run later. The purchase and download handlers come in through the constructor and serve as
 * delegates. The update flag and page are fixed at construction, so each handler reflects the
 * document as it was when it was built.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import javax.inject.Inject;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.CurlActivity;
import net.cynelin.pagetoflip.DocumentOpenAnimation;
import net.cynelin.pagetoflip.KillSwitchDialogFragment;
import net.cynelin.pagetoflip.OnLastPageHandler;
import net.cynelin.pagetoflip.PageToFlipTracking;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.TrackingListener;
import net.cynelin.pagetoflip.UpdateToPurchaseDialogFragment;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.ConnectivityChangedReceiver;

public class OnDocumentOpenClickHandler implements ClickHandler
{
  /**
   * Fragment tag for the update-to-purchase dialog.
   */
  public static final String UPDATE_TO_PURCHASE = "UPDATE_TO_PURCHASE";
  /**
   * Filled by the inject call at the end of the constructor; onClick checks it for null and falls
   * back to run.
   */
  @Inject
  ClickInterceptor mClickInterceptor;
  private final ActivityProvider mActivityProvider;
  /**
   * Application context; toasts and dialogs use the provider's activity instead.
   */
  private final Context mContext;
  private final Document mDocument;
  private final ImageView mImageView;
  private final DialogFragmentStarter mDialogFragmentStarter;
  private final OnDocumentDownloadClickHandler mOnDocumentDownloadClickHandler;
  private final OnDocumentPurchaseClickHandler mOnDocumentPurchaseClickHandler;
  /**
   * True when the local copy is older than the server's, e.g. client version 3 and server version
   * 4. It is computed once and is not refreshed after updateDocument.
   */
  private boolean mUpdateAvailable;
  /**
   * Page the viewer opens at, sent as Document.KEY_PAGE.
   */
  private int mPageNumber = 0;

  public OnDocumentOpenClickHandler( final Context context, final Document document, final ActivityProvider activityProvider, final OnDocumentPurchaseClickHandler onDocumentPurchaseClickHandler, final OnDocumentDownloadClickHandler onDocumentDownloadClickHandler, final DialogFragmentStarter dialogFragmentStarter, final ImageView imageView, int pageNumber)
  {
    mOnDocumentPurchaseClickHandler = onDocumentPurchaseClickHandler;
    mOnDocumentDownloadClickHandler = onDocumentDownloadClickHandler;
    mDialogFragmentStarter = dialogFragmentStarter;
    mImageView = imageView;
    mContext = context.getApplicationContext();
    mDocument = document;
    mActivityProvider = activityProvider;
    this.mUpdateAvailable = document.getVersionClient() < document.getVersionServer();
    mPageNumber = pageNumber;
    ((Application) activityProvider.getActivity().getApplication()).inject(this);
  }

  @Override
  public void onClick(final View v)
  {
    // With an interceptor, this handler is passed as the action to run, and run is not called
    // here.
    if (mClickInterceptor != null)
    {
      mClickInterceptor.onClick(mContext, mDialogFragmentStarter, v, this, mDocument);
    }
    else
    {
      run();
    }
  }

  private void showDialog()
  {
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {

        // Negative keeps the downloaded copy and opens it; positive goes to the new-version path.
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          openOffline();
          break;
        case DialogInterface.BUTTON_POSITIVE:
          handleNewVersion();
          break;
        }
      }
    };

    // Create an AlertDialog.Builder and set the message, and click listeners
    // for the positive and negative buttons on the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivityProvider.getActivity());
    builder.setTitle(R.string.browser_new_version_dialog_title);
    builder.setMessage(R.string.browser_new_version_dialog_message);
    builder.setPositiveButton(R.string.browser_new_version_dialog_positive_button, listener);
    builder.setNegativeButton(R.string.browser_new_version_dialog_negative_button, listener);
    builder.show();
  }

  /**
   * Free documents, with an empty purchase id, go to openOnline. Paid ones are downloaded when the
   * purchase is found or a login is stored. Otherwise a downloaded copy leads to the
   * update-to-purchase dialog, and a missing one to the purchase flow.
   */
  protected void handleNewVersion()
  {
    if (!TextUtils.isEmpty(mDocument.getPurchaseIdServer()))
    {
      String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
      // Either a recorded in-app purchase or any non-empty stored login grants access.
      if (IabHelper.hasPurchaseSync(mDocument.getPurchaseIdServer()) || !TextUtils.isEmpty(authorisation))
      {
        mOnDocumentDownloadClickHandler.onClick(null);
      }
      else
      {
        if (mDocument.isDownloaded())
        {
          final Bundle arguments = new Bundle();
          arguments.putParcelable(Document.KEY, mDocument);
          UpdateToPurchaseDialogFragment f = (UpdateToPurchaseDialogFragment) Fragment.instantiate(mContext, UpdateToPurchaseDialogFragment.class.getName(), arguments);
          mDialogFragmentStarter.showDialogFragment(f, UPDATE_TO_PURCHASE);
        }
        else
        {
          mOnDocumentPurchaseClickHandler.onClick(null);
        }
      }
    }
    else
    {
      this.openOnline();
    }
  }

  /**
   * Opens the stored copy. A paid document with neither a found purchase nor a stored login only
   * gets a toast.
   */
  protected void openOffline()
  {
    if (!TextUtils.isEmpty(mDocument.getPurchaseIdServer()))
    {
      String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
      if (!IabHelper.hasPurchaseSync(mDocument.getPurchaseIdServer()) && TextUtils.isEmpty(authorisation))
      {
        Toast.makeText(mActivityProvider.getActivity(), R.string.browser_no_access_downloaded_message, Toast.LENGTH_LONG).show();
        return;
      }
    }
    // Controlled by the kill_switch resource: a document deleted on the server then shows
    // KillSwitchDialogFragment instead of opening.
    if (mDocument.isServerDeleted() && mContext.getResources().getBoolean(R.bool.kill_switch))
    {
      // Set up dialog parameters
      final Bundle args = new Bundle();
      args.putParcelable(Document.KEY, mDocument);

      // Instantiate KillSwitchDialogFragment
      final KillSwitchDialogFragment fragment = (KillSwitchDialogFragment) KillSwitchDialogFragment.instantiate(mContext, KillSwitchDialogFragment.class.getName(), args);
      mDialogFragmentStarter.showDialogFragment(fragment, KillSwitchDialogFragment.class.getName());
    }
    else
    {
      openDocument(false);
    }
  }

  /**
   * With no connection it shows only a toast. Only free documents open here: the viewer is forced
   * online, and if nothing is downloaded the stored client version is raised to the server's.
   */
  protected void openOnline()
  {
    if (!ConnectivityChangedReceiver.isOnline(mContext))
    {
      Toast.makeText(mActivityProvider.getActivity(), R.string.browser_open_document_error_message, Toast.LENGTH_SHORT).show();
    }
    else if (TextUtils.isEmpty(mDocument.getPurchaseIdServer()))
    {
      openDocument(true);
      if (!mDocument.isDownloaded())
      {
        this.updateDocument();
      }
    }
    else
    {
      Log.e("openOnline", "mDocument.purchaseIdServer not empty");
    }
  }

  /**
   * Builds the viewer intent and then starts it directly or through the opening animation.
   */
  protected void openDocument(boolean forceOnline)
  {
    final Intent intent = new Intent(mContext, CurlActivity.class);
    // Set on the document before it is put in the intent, so the viewer receives the flag.
    mDocument.setForceOnline(forceOnline);
    intent.putExtra(Document.KEY, mDocument);
    intent.putExtra(Document.KEY_PAGE, mPageNumber);
    intent.putExtra(TrackingListener.KEY, new PageToFlipTracking((Application) mActivityProvider.getActivity().getApplication(), mDocument.getTitle()));
    // The resource names an OnLastPageHandler class; an empty value adds none.
    String className = mContext.getResources().getString(R.string.on_last_page_handler);
    if (!TextUtils.isEmpty(className))
    {
      try
      {
        // The class must declare a constructor taking a Document. Any reflection or cast failure
        // is printed, and the intent is sent without the handler.
        OnLastPageHandler instance = (OnLastPageHandler) (Class.forName(className).getDeclaredConstructor(Document.class).newInstance(mDocument));
        intent.putExtra(OnLastPageHandler.KEY, instance);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    ((Application) mActivityProvider.getActivity().getApplication()).getTracker().setScreenName("Viewer: " + mDocument.getTitle());

    final RelativeLayout animationContainer = (RelativeLayout) mActivityProvider.getActivity().findViewById(R.id.animation_container);
    final View progressBackground = mActivityProvider.getActivity().findViewById(R.id.progress_background);
    // If the thumbnail has no drawable or any view is missing, the activity starts at once with no
    // animation.
    if (animationContainer == null || mImageView == null || mImageView.getDrawable() == null || progressBackground == null)
    {
      mActivityProvider.getActivity().startActivity(intent);
    }
    else
    {
      // The animation receives the intent and runs for 500 ms.
      DocumentOpenAnimation.create(mActivityProvider.getActivity(), animationContainer, mImageView, progressBackground, intent).withDuration(500).start();
    }
  }

  protected void updateDocument()
  {
    String authority = mContext.getPackageName() + ".documents";
    Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("documents").appendPath(String.valueOf(mDocument.getId())).build();
    ContentResolver contentResolver = mContext.getContentResolver();
    ContentValues contentValues = new ContentValues();
    contentValues.put("version_client", mDocument.getVersionServer());
    contentResolver.update(uri, contentValues, null, null);
  }

  /**
   * Downloaded with an update shows the dialog, downloaded without one opens offline, and not
   * downloaded goes to handleNewVersion.
   */
  @Override
  public void run()
  {
    if (mDocument.isDownloaded())
    {
      if (mUpdateAvailable)
      {
        showDialog();
      }
      else
      {
        openOffline();
      }
    }
    else
    {
      handleNewVersion();
    }

  }
}
