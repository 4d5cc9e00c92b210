/*
 * Shows a document in a page-curl fragment, with a splash image held over the spot it came from
 * until the fragment reports that progress is finished. onCreate wires up the fragment, menu,
 * navigator and tabs, then reads the extras: splash, start page, tracking and last-page handlers,
 * and the document. openDocument registers for the document's load and starts decryption when
 * needed. onLoadComplete then builds the page provider on the UI thread and jumps to a requested
 * page id. While resumed, a DocumentControlReceiver lets broadcasts switch the viewer to another
 * document and page.
 */
package net.cynelin.pagetoflip;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Pablo;

import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagecurl.OnLastPageListener;
import net.cynelin.pagecurl.OnProgressFinishedListener;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.menu.AbstractMenuItemHandler;
import net.cynelin.pagetoflip.menu.AbstractPageNumberController;
import net.cynelin.pagetoflip.menu.MenuView;
import net.cynelin.pagetoflip.menu.Navigator;
import net.cynelin.pagetoflip.util.DecryptTask;
import net.cynelin.pagetoflip.viewer.R;

public class CurlActivity extends FragmentActivity implements Document.OnLoadCompleteListener, OnProgressFinishedListener, TabView.OnTabClickListener, DocumentControlReceiver.OnDocumentChangeListener, OnLastPageListener {
    /**
     * Extra holding the splash image's screen rectangle, copied into the image view's margins and
     * size.
     */
    public static final String SPLASH_IMAGE_RECT = "SPLASH_IMAGE_RECT";
    /**
     * Encoded image bytes; they take precedence over SPLASH_IMAGE_URI when both are present.
     */
    public static final String SPLASH_IMAGE = "SPLASH_IMAGE";
    public static final String SPLASH_IMAGE_URI = "SPLASH_IMAGE_URI";
    protected MenuView mMenu;
    protected AbstractMenuItemHandler mMenuItemHandler;
    private CurlFragment mFragment;
    private View mProgressView;
    private ImageView mProgressImageView;
    /**
     * Currently opened document; openDocument compares against it to skip reopening the same one.
     */
    private Document mDocument;
    private TabView mTabView;
    private TrackingListener mTrackingListener;
    private OnLastPageHandler mOnLastPageHandler;
    private DocumentControlReceiver mDocumentControlReceiver;
    private AbstractPageNumberController mPageNumberController;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.curl_activity);
        // Priority 1 decides this viewer's place among receivers of the ordered document-control
        // broadcast.
        mDocumentControlReceiver = new DocumentControlReceiver(this, 1);
        BaseActivityLifeCycleReceiver.notifyChange(this, BaseActivityLifeCycleReceiver.EXTRA_METHOD_ON_CREATE);
        mProgressView = findViewById(R.id.progress_view);
        mProgressImageView = (ImageView) findViewById(R.id.progress_image_view);
        mFragment = (CurlFragment) getSupportFragmentManager().findFragmentById(R.id.curl_fragment);
        // Makes the fragment report onProgressFinished, which hides the splash.
        mFragment.setListener(this);
        mTabView = (TabView) findViewById(R.id.tabView);
        mTabView.setOnTabClickListener(this);
        Bundle arguments = getIntent().getExtras();
        Rect frame = arguments.getParcelable(SPLASH_IMAGE_RECT);
        // Only on first creation is the splash placed and filled, so a recreated activity does not
        // show it again.
        if (savedInstanceState == null && frame != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mProgressImageView.getLayoutParams();
            layoutParams.leftMargin = frame.left;
            layoutParams.topMargin = frame.top;
            layoutParams.width = frame.width();
            layoutParams.height = frame.height();
            mProgressImageView.setLayoutParams(layoutParams);
            byte[] bytes = arguments.getByteArray(SPLASH_IMAGE);
            String imageUri = arguments.getString(SPLASH_IMAGE_URI);
            if (null != bytes) {
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                mProgressImageView.setImageBitmap(image);
            } else if (imageUri != null) {
                // Network URLs are loaded through Pablo; any other string is parsed and set as a
                // local URI.
                if (URLUtil.isNetworkUrl(imageUri)) {
                    Pablo.with(this).load(imageUri).noFade().into(mProgressImageView);
                } else {
                    mProgressImageView.setImageURI(Uri.parse(imageUri));
                }
            }
        }
        // Menu setup failures are only printed, so the viewer still opens; mPageNumberController
        // and mMenu are null-checked later.
        try {
            mMenuItemHandler = AbstractMenuItemHandler.createMenuItemHandler(mFragment, arguments);
            mMenu = (MenuView) findViewById(R.id.menuView);
            mMenu.setMenuItemHandler(mMenuItemHandler);
            Navigator navigator = (Navigator) findViewById(R.id.navigator);
            navigator.setOnPageChangeClickListener(mFragment);
            mPageNumberController = AbstractPageNumberController.createPageNumberController(this);
            navigator.setPageNumberController(mPageNumberController);
            // The navigator receives the fragment's touch events.
            mFragment.setTouchListener(navigator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (arguments.containsKey(Document.KEY_PAGE)) {
            mFragment.setPage(arguments.getInt(Document.KEY_PAGE));
            // The start page is used once; removing it from the intent stops a later re-read of
            // the extras from jumping back to it.
            getIntent().removeExtra(Document.KEY_PAGE);
        }
        mTrackingListener = arguments.getParcelable(TrackingListener.KEY);
        mOnLastPageHandler = arguments.getParcelable(OnLastPageHandler.KEY);
        mFragment.setOnLastPageListener(this);
        Document document = arguments.getParcelable(Document.KEY);
        openDocument(document);
    }

    private void openDocument(Document document) {
        // A null document ends the activity; an equal document is left alone, so repeated calls do
        // not reload it.
        if (document == null) {
            Log.e("openDocument", "document == null");
            finish();
        } else if (mDocument == null || !mDocument.equals(document)) {
            if (mDocument != null) {
                // The old document must drop this listener, or its later load would rebuild the
                // pages for the wrong document.
                mDocument.removeOnLoadCompleteListener(CurlActivity.this);
            }
            mDocument = document;
            if (null != mPageNumberController) {
                mPageNumberController.setDocumentId(mDocument.getId());
            }
            String baseUrl = mDocument.getBaseUri(this);
            byte[] data = CryptUtils.getDocumentPassBytes(CurlActivity.this, mDocument);
            // Decryption starts only for a non-network base URI with pass bytes; network documents
            // are loaded without it.
            if (!URLUtil.isNetworkUrl(baseUrl) && null != data) {
                DecryptTask.createDecryptTask(this, baseUrl, data);
            }
            mDocument.addOnLoadCompleteListener(CurlActivity.this, CurlActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Decryption state is cleaned up only when the activity really ends, not when it is
        // destroyed for recreation.
        if (isFinishing()) {
            DecryptTask.cleanUp();
        }
        if (mDocument != null) {
            mDocument.removeOnLoadCompleteListener(this);
        }
    }

    @Override
    public void onLoadComplete(final Document document) {
        document.addOnLoadCompleteListener(this, null);

        // Views and the fragment are touched on the UI thread, whichever thread reports the load.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTabView.setDocument(document);
                // Built from mDocument, the document opened last, rather than the callback
                // argument.
                PageToFlipPageProvider pageToFlipPageProvider = new PageToFlipPageProvider(CurlActivity.this, mDocument, mFragment, mTrackingListener);
                try {
                    mFragment.initWithPageProvider(pageToFlipPageProvider);
                    Intent intent = getIntent();
                    // A requested page id is applied once after the pages exist, then removed so
                    // it is not applied again.
                    if(intent.hasExtra(Document.KEY_PAGE_ID)){
                        mFragment.onPageIdClicked(intent.getLongExtra(Document.KEY_PAGE_ID, 0));
                        intent.removeExtra(Document.KEY_PAGE_ID);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    pageToFlipPageProvider.resolveError(CurlActivity.this);
                    PageToFlip.onError(e);
                }

            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back is handled in order: the fragment back stack through the menu handler, then an open
        // menu, then the fragment, and last the default behaviour.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mMenuItemHandler.onBackPressed();
        } else if (mMenu != null && mMenu.isShowing()) {
            mMenu.hide();
        } else {
            if (!mFragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onProgressFinished() {
        // Clears the listener after the first report, then hides the splash on the UI thread.
        mFragment.setListener(null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onTabClick(long pageId) {
        mFragment.onPageIdClicked(pageId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Document-change broadcasts are received only while the activity is resumed; onPause
        // unregisters the receiver.
        mDocumentControlReceiver.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDocumentControlReceiver.unRegister(this);
    }

    @Override
    public void onDocumentChange(Document document, int pageNumber) {
        Bundle arguments = getIntent().getExtras();
        // The new document replaces the old one in the extras, so the menu handler and the intent
        // see it.
        arguments.putParcelable(Document.KEY, document);
        // getExtras is a copy: the intent itself names the new document, for a recreation
        getIntent().replaceExtras(arguments);
        mMenuItemHandler.changeParams(arguments);
        openDocument(document);
        // The page is set after openDocument, so it applies to the new document.
        mFragment.setPage(pageNumber);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseActivityLifeCycleReceiver.notifyChange(this, BaseActivityLifeCycleReceiver.EXTRA_METHOD_ON_START);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseActivityLifeCycleReceiver.notifyChange(this, BaseActivityLifeCycleReceiver.EXTRA_METHOD_ON_STOP);
    }

    @Override
    public void onLastPage() {
        // The last-page handler is optional; without one, last-page and other-page events are
        // ignored.
        if (mOnLastPageHandler != null) {
            mOnLastPageHandler.onLastPage(this);
        }
    }


    @Override
    public void otherPage() {
        if (mOnLastPageHandler != null) {
            mOnLastPageHandler.otherPage(this);
        }
    }
}
