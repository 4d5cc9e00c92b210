/*
 * Opens a shared link as a document. On create it shows a splash layout and queues a sync task.
 * When a sync-finished broadcast arrives, it parses the intent's data string into a target, using
 * a parser class named in resources. The target feeds a loader that queries a document by numeric
 * id or by name, and the first result is opened through the document click handlers before the
 * activity finishes. The activity also serves those handlers as their dialog starter and activity
 * provider.
 */
package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.DocumentLoader;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.SyncTaskService;

public class ShareIntentActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<ItemList>, DialogFragmentStarter, ActivityProvider {

    /**
     * Catches the sync-finished broadcast and aborts it, so receivers of this ordered broadcast
     * with lower priority do not get it while this screen is in front. mSynced makes a second
     * broadcast start no second load.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            if (!mSynced) {
                startDataLoading();
                mSynced = true;
            }
        }
    };
    private IntentFilter mFilter = new IntentFilter(SyncTaskService.ACTION_SYNC_FINISHED);
    /**
     * Set once loading has started, and never cleared for this instance.
     */
    private boolean mSynced = false;

    public ShareIntentActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        // Priority 999 puts this receiver ahead of lower-priority receivers of the same action. It
        // must be set before the filter is first registered in onResume.
        mFilter.setPriority(999);

        // The sync is queued here, but its finish broadcast is caught only while the activity is
        // resumed, because the receiver is registered in onResume and removed in onPause.
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Reflection lets a resource string pick the BaseShareUrlParser subclass, which needs an
     * accessible no-argument constructor. Any failure (missing class, wrong type or an exception
     * in parse) is reported and leaves target null, so the activity finishes. A missing intent
     * finishes it as well.
     */
    protected void startDataLoading() {
        Resources res = getResources();
        Intent intent = getIntent();
        if (intent != null) {
            final String url = intent.getDataString();
            String target = null;
            try {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Class<BaseShareUrlParser> cls = (Class<BaseShareUrlParser>) Class
                        .forName(res.getString(R.string.share_url_parser));
                BaseShareUrlParser parser = cls.getDeclaredConstructor()
                        .newInstance();
                target = parser.parse(url);
            } catch (Exception e) {
                PageToFlip.onError(e);
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(target)) {
                final Bundle args = new Bundle();
                args.putString("target", target);
                // Loader id 0 is started once per instance, because the receiver calls this method
                // only once.
                getSupportLoaderManager().initLoader(0, args, this);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public Loader<ItemList> onCreateLoader(int id, Bundle args) {
        String target = args.getString("target");
        String sel;
        int documentId;
        // A target that parses as an integer of 0 or more selects by _id, so "42" gives _id =
        // "42". Anything else is matched against entity_name, including "abc" or "-5", so "-5"
        // gives entity_name = "-5".
        try {
            documentId = Integer.parseInt(target);
        } catch (NumberFormatException e) {
            documentId = -1;
        }
        if (documentId > -1) {
            sel = String.format("%s = \"%s\"", "_id", documentId);
        } else {
            // double quotes in the name are doubled so they cannot end the quoted value
            String name = target != null ? target.replace("\"", "\"\"") : null;
            sel = String.format("%s = \"%s\"", "entity_name",
                    name);
        }

        return new DocumentLoader(this, sel, null,
                "sort_key");
    }

    @Override
    public void onLoadFinished(Loader<ItemList> loader, ItemList data) {
        // With no matching document the activity just finishes; otherwise the first row is opened
        // as if it had been clicked. Opening changes the row, which loads it again: that result
        // comes to a finishing activity and opens nothing.
        if (data.size() > 0 && !isFinishing()) {
            // Only the row at index 0 is used when several rows match.
            Document doc = (Document) data.get(0);
            OnDocumentPurchaseClickHandler purchase = new OnDocumentPurchaseClickHandler(
                    this, this, doc, this);
            OnDocumentDownloadClickHandler download = new OnDocumentDownloadClickHandler(
                    this, this, doc, this);
            OnDocumentOpenClickHandler open = new OnDocumentOpenClickHandler(
                    this, doc, this, purchase, download, this, null, 0);
            // The open handler is built on the purchase and download handlers and clicked with a
            // null view, since no real view was tapped.
            open.onClick(null);
            // Suppresses the transition animation for whatever the open click started. The second
            // call does the same for this activity's own finish.
            overridePendingTransition(0, 0);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLoaderReset(Loader<ItemList> loader) {
    }

    @Override
    public void showDialogFragment(DialogFragment fragment, String tag) {
        // Dialogs requested by the click handlers are hosted by this activity's support fragment
        // manager.
        fragment.show(getSupportFragmentManager(), tag);
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

}
