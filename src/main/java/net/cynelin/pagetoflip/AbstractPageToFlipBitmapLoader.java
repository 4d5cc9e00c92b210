/*
 * Base class for page bitmap loaders that ties one document to the bitmap provider found for it,
 * and picks a caching or non-caching subclass at run time. The constructor hands the application
 * context, not the activity, to the superclass. onDestroy forwards to the provider, so the
 * provider's resources go away together with the loader.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.os.Build;

import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagetoflip.content.Document;

public abstract class AbstractPageToFlipBitmapLoader extends AbstractBitmapLoader implements OnBitmapProviderListener {

    protected final Document mDocument;
    protected final BitmapProviderInterface mBitmapProvider;

    /**
     * Create new bitmap loader
     * @param activity activity context
     * @param document Document to use
     * @param bitmapLoadedListener callback, which store the bitmap in page
     * @return AbstractBitmapLoader
     *
     */
    public static AbstractPageToFlipBitmapLoader createBitmapLoader(Activity activity, Document document, OnLoadBitmapListener bitmapLoadedListener) {
        // Devices below API 15 (ICE_CREAM_SANDWICH_MR1) get the loader without a cache; API 15 and
        // later get the caching loader.
        return  (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ?
                new NoCacheBitmapLoader(activity, document, bitmapLoadedListener) :
                new CacheBitmapLoader(activity, document, bitmapLoadedListener);
    }


    protected AbstractPageToFlipBitmapLoader(Activity activity, Document document, OnLoadBitmapListener bitmapLoadedListener) {
        super(activity.getApplicationContext(), bitmapLoadedListener);
        mDocument = document;
        // The provider is looked up once per loader and shared with subclasses through this
        // protected field.
        mBitmapProvider = PdfWrapperUtils.findBitmapProvider(activity, document);
    }

    @Override
    public void onDestroy() {
        mBitmapProvider.onDestroy();
    }
}
