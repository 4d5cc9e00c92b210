/*
 * Adapts a Document to the page-curl provider contract, so the page view can ask for page count,
 * size, bitmaps, overlay and link targets. The constructor builds a bitmap loader and a hotspot
 * overlay that both point back to this provider, and most methods then delegate to the document.
 * It also shows a single error dialog when loading fails and supplies the base path and decryption
 * key bytes.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.URLUtil;

import net.cynelin.pagecurl.AbstractBasicPageProvider;
import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagecurl.AbstractOverlay;
import net.cynelin.pagecurl.PageProvider;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.DocumentPage;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.hotspots.HotSpotOverlay;

public class PageToFlipPageProvider extends AbstractBasicPageProvider {

	private final Document mDocument;
	private final Context mContext;
	private final AbstractPageToFlipBitmapLoader mBitmapLoader;
	private ErrorDialogFragment mErrorDialogFragment;
	private HotSpotOverlay mOverlay;

	public PageToFlipPageProvider(Activity activity, Document document, PageProvider.RequestRendererListener listener, TrackingListener trackingListener){
		super(listener);
		// Keeps only the application context for later path and key lookups; the activity is used
		// just while building the loader.
		mContext = activity.getApplication();
		mDocument = document;
		mBitmapLoader = AbstractPageToFlipBitmapLoader.createBitmapLoader(activity, mDocument, this);
		mOverlay = new HotSpotOverlay(mContext);
		mOverlay.setTrackingListener(trackingListener);
		mOverlay.setPageProvider(this);
	}

	@Override
	public int getImageCount() {
		return mDocument.getPageCount();
	}

	public DocumentPage getPage(int pageNumber){
		return mDocument.getPage(pageNumber);
	}

	@Override
	public AbstractBitmapLoader getBitmapLoader() {
		return mBitmapLoader;
	}

	@Override
	public void resolveError(FragmentActivity fragmentActivity) {
		// Shows at most one dialog: the reference stays set after showing, so repeated errors do
		// not stack dialogs. Nothing is shown for a missing or finishing activity.
		if(mErrorDialogFragment == null && fragmentActivity != null && !fragmentActivity.isFinishing()){
			Bundle args = new Bundle();
			// A network base URI picks the online error text; any other URI picks the offline
			// text.
			if (URLUtil.isNetworkUrl(mDocument.getBaseUri(fragmentActivity))) {
				args.putInt(ErrorDialogFragment.ERROR_MESSAGE, net.cynelin.pagetoflip.viewer.R.string.viewer_online_error);
			}else{
				args.putInt(ErrorDialogFragment.ERROR_MESSAGE, net.cynelin.pagetoflip.viewer.R.string.viewer_offline_error);
			}
			try{
				mErrorDialogFragment = (ErrorDialogFragment) Fragment.instantiate(fragmentActivity, ErrorDialogFragment.class.getName(), args);
				mErrorDialogFragment.show(fragmentActivity.getSupportFragmentManager(), ErrorDialogFragment.ERROR_DIALOG);
			}catch (IllegalStateException e){
				// Cleared when showing fails, for example after the activity has saved its state,
				// so a later call can try again.
				mErrorDialogFragment = null;
			}
		}
	}

	@Override
	public int getWidth() {
		return mDocument.getWidth();
	}

	@Override
	public int getHeight() {
		return mDocument.getHeight();
	}

	@Override
	public AbstractOverlay getOverlay() {
		return mOverlay;
	}

	@Override
	public int findPageNumberForId(long linkTargetId) {
		return mDocument.findPageNumberForId(linkTargetId);
	}

	@Override
	public void setOnLoadFinishedListener(PageProvider.OnLoadFinishedListener onLoadFinishedListener) {
		// Reports the load as finished at once, before returning; the listener is not stored.
		onLoadFinishedListener.onLoadFinished(this);
	}

	@Override
	public String getPath(){
		return mDocument != null ? mDocument.getBaseUri(mContext) : null;
	}

	@Override
	public byte[] getPassBytes(){
		return mDocument != null ? CryptUtils.getDocumentPassBytes(mContext, mDocument) : null;
	}
}
