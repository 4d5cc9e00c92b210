/*
 * Opens the document of a clicked bookmark at the bookmarked page. A purchase handler and a
 * download handler are built for the bookmark's document and passed to a document-open handler
 * along with the page number. That handler is then fired at once with the clicked view. The
 * fragment is passed in several roles to each handler.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;

/**
 * Implementation of a {@link BookmarkClickListener} that opens the clicked document.
 */
public class BookmarkOpenOnClickListener implements BookmarkClickListener {

    @Override
    public void onBookmarkClick(Context context, View view, Bookmark bookmark, BookmarkFragment dialogFragmentStarter) {
        OnDocumentPurchaseClickHandler purchaseClickHandler = new OnDocumentPurchaseClickHandler(context, dialogFragmentStarter, bookmark.document, dialogFragmentStarter);
        OnDocumentDownloadClickHandler downloadClickHandler = new OnDocumentDownloadClickHandler(context, dialogFragmentStarter, bookmark.document, dialogFragmentStarter);
        // The clicked view is cast to ImageView, so bookmark clicks must come from an ImageView.
        // The page number stays zero-based.
        OnDocumentOpenClickHandler documentOpenClickHandler = new OnDocumentOpenClickHandler(context, bookmark.document, dialogFragmentStarter, purchaseClickHandler, downloadClickHandler, dialogFragmentStarter, (ImageView) view, bookmark.pageNumber);
        // All three handlers are created fresh for each click and dropped afterwards, because only
        // this call uses them.
        documentOpenClickHandler.onClick(view);
    }
}
