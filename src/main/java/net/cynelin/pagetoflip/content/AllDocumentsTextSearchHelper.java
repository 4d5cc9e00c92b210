/*
 * Searches the text of several documents for a string and reports each matching page through a
 * listener. search stores the text and the items, then registers this helper as a load-complete
 * listener on each item, cast to Document. As each document finishes loading, onLoadComplete walks
 * its pages and calls onTextFind for every page whose search page contains the text. The search
 * text is shared state, so calling search again changes what later load callbacks look for.
 */
package net.cynelin.pagetoflip.content;

import android.content.Context;

import java.util.Collection;

import net.cynelin.pagetoflip.content.xml.SearchPage;

public class AllDocumentsTextSearchHelper implements Document.OnLoadCompleteListener {
    private final Context mContext;
    private final OnTextFindListener mOnTextFindListener;
    private Collection<Item> mDocuments;
    private String mSearchText;

    public AllDocumentsTextSearchHelper(Context context, OnTextFindListener onTextFindListener) {
        mContext = context;
        mOnTextFindListener = onTextFindListener;
    }

    public void search(String text, Collection<Item> items) {
        mDocuments = items;
        mSearchText = text;
        if (mDocuments != null) {
            for (Item document : mDocuments) {
                ((Document) document).addOnLoadCompleteListener(mContext, this);
            }
        }
    }

    @Override
    public void onLoadComplete(Document document) {
        // With no listener or no search text, loaded documents are ignored.
        if (mOnTextFindListener != null && mSearchText != null) {
            for (int i = 0; i < document.getPageCount(); i++) {
                DocumentPage page = document.getPage(i);
                if (page != null) {
                    SearchPage searchPage = page.getSearchPage();
                    if (searchPage != null) {
                        if (searchPage.value.contains(mSearchText)) {
                            mOnTextFindListener.onTextFind(mSearchText, document, i, searchPage);
                        }
                    }
                }
            }
        }

    }

    public interface OnTextFindListener {
        void onTextFind(String searchText, Document document, int page, SearchPage searchPage);
    }
}
