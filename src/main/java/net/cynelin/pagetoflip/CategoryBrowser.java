/*
 * Hosts the category browsing screen. It shows the first overlay fragment when none exists,
 * forwards billing results to IabHelper, and can start a purchase for a document carried in the
 * launching intent. While resumed, it listens for sync-finished broadcasts and for document
 * changes, and a document change opens CurlActivity at the given page. Create, start and stop are
 * reported through BaseActivityLifeCycleReceiver.
 */
package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTaskService;

public class CategoryBrowser extends MainMenuFragmentActivity implements DocumentControlReceiver.OnDocumentChangeListener {
    public static final String ACTION_START_PURCHASE = "ACTION_START_PURCHASE";
    /**
     * Records destruction for API levels where Activity.isDestroyed is not available.
     */
    private boolean mDestroyed;
    /**
     * Receives SyncTaskService.ACTION_SYNC_FINISHED. When that broadcast is sent ordered, the
     * priority set in onCreate lets this receiver get it before lower-priority receivers, and
     * abortBroadcast keeps it from them.
     */
    private IntentFilter mFilter = new IntentFilter(SyncTaskService.ACTION_SYNC_FINISHED);
    private BroadcastReceiver mReceiver = new GenerateDefaultLanguageReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            abortBroadcast();
        }
    };
    private DocumentControlReceiver mDocumentControlReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilter.setPriority(999);
        BaseActivityLifeCycleReceiver.notifyChange(this, BaseActivityLifeCycleReceiver.EXTRA_METHOD_ON_CREATE);
        mDocumentControlReceiver = new DocumentControlReceiver(this, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results are passed to IabHelper after the normal handling.
        IabHelper.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both receivers are registered in onResume and unregistered in onPause. Each registration
        // thus has a matching unregistration, and they act only while the activity is resumed.
        mDocumentControlReceiver.register(this);
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDocumentControlReceiver.unRegister(this);
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseActivityLifeCycleReceiver.notifyChange(this, BaseActivityLifeCycleReceiver.EXTRA_METHOD_ON_START);
        Fragment overlayFragment = getSupportFragmentManager().findFragmentById(R.id.overlay);
        if(overlayFragment == null) {
            // When the overlay is empty, the first fragment is started and then looked up again,
            // so the purchase branch below can set its category.
            menuItemHandler.startFirstFragment();
            overlayFragment = getSupportFragmentManager().findFragmentById(R.id.overlay);
        }

        Intent intent = getIntent();
        // A purchase is launched on the first onStart of an intent that carries this action.
        if(ACTION_START_PURCHASE.equals(intent.getAction())) {
            Document document = intent.getParcelableExtra(Document.KEY);
            if(overlayFragment instanceof BrowserFragment) {
                ((BrowserFragment)overlayFragment).setCategoryId(document.getParentId());
            }
            IabHelper.launchPurchaseFlow(this, document.getPurchaseIdServer(), (int) document.getId());
            // Clearing the action keeps later onStart calls with the same intent from launching
            // the purchase again.
            intent.setAction(null);
        }

    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so isDestroyed already returns true for code that runs
        // during teardown.
        mDestroyed = true;
        super.onDestroy();
        IabHelper.release();
    }

    @Override
    public boolean isDestroyed() {
        // Activity.isDestroyed exists from API 17, the first level above JELLY_BEAN; older levels
        // use the flag set in onDestroy.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
            return super.isDestroyed();
        else
            return mDestroyed;
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivityLifeCycleReceiver.notifyChange(this, BaseActivityLifeCycleReceiver.EXTRA_METHOD_ON_STOP);
    }

    @Override
    public void onDocumentChange(Document document, int pageNumber) {
        // Every document change starts CurlActivity with the document and page as extras.
        Intent startIntent = new Intent(this, CurlActivity.class);
        startIntent.putExtra(Document.KEY, document);
        startIntent.putExtra(Document.KEY_PAGE, pageNumber);
        startActivity(startIntent);
    }
}
