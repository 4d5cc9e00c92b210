/*
 * Searches each page's stored text for a phrase, ignoring case, counting every match and
 * collecting up to five HTML snippets per page. run does the search on the calling thread, then
 * posts to the main looper. There it copies the found pages into the shared map and calls
 * onSearchFinished with the total. Each snippet is the part of the word before the match, the
 * match in bold with the highlight colour, and up to 100 characters after it.
 */
package net.cynelin.pagetoflip;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.DocumentPage;
import net.cynelin.pagetoflip.content.xml.SearchPage;

public class SearchTask implements Runnable {

    private static final int MAX_STRING_LENGTH = 100;
    private static final int MAX_LINES = 5;
    private final int mHighlightColor;
    private final String mSearchText;
    private final Document mDocument;
    private final SparseArray<ArrayList<String>> mItems;
    private final OnSearchUpdateListener mListener;

    public SearchTask(OnSearchUpdateListener listener, int highlightColor, String searchText,
            Document document, SparseArray<ArrayList<String>> items) {
        mHighlightColor = highlightColor;
        mSearchText = searchText;
        mDocument = document;
        mItems = items;
        mListener = listener;
    }

    @Override
    public void run() {
        int count = 0;
        // Filled here and handed to the shared map on the main thread, where the grid reads it
        final SparseArray<ArrayList<String>> found = new SparseArray<>();

        for (int i = 0; i < mDocument.getPageCount(); i++) {
            DocumentPage dp = mDocument.getPage(i);
            SearchPage p = dp != null ? dp.getSearchPage() : null;

            // A page without search text is searched as an empty string and yields nothing.
            String searchString = p != null ? p.value : "";

            // Each match shrinks the text by one character, so the length difference is the match count
            String currentSearchString = mSearchText.length() > 1 ? mSearchText.substring(1) : "";
            // Example: searching "ab" in "xAbyab" gives "xbyb", a drop of 6 - 4 = 2 characters, so
            // 2 matches.
            String removedString = searchString.toLowerCase().replace(mSearchText.toLowerCase(), currentSearchString);

            count += searchString.length() - removedString.length();

            ArrayList<String> list = new ArrayList<>();

            int index;
            do {
                // The search goes on in the shortened remainder, so matches never overlap and each
                // snippet starts after the previous match.
                index = searchString.toLowerCase().indexOf(mSearchText.toLowerCase());

                if (index > -1) {

                    // Cut from the original string, so the highlighted text keeps its own case.
                    String replaceString = searchString.substring(index, mSearchText.length() + index);
                    String resultString = getWordBefore(index, searchString);

                    resultString += "<strong><font color='" + mHighlightColor + "'>" + replaceString + "</font></strong>";
                    resultString += getWordAfter(mSearchText.length() + index, searchString);

                    list.add(resultString);
                    searchString = searchString.substring(mSearchText.length() + index);
                }
            } while (index > -1 && list.size() < MAX_LINES);

            // Pages without matches get no entry, which keeps them out of the grid.
            if (list.size() > 0)
                found.put(i, list);
        }

        final int finalCount = count;
        // The shared map is written only inside this posted runnable, on the main thread, where
        // the adapter reads it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < found.size(); i++) {
                    mItems.put(found.keyAt(i), found.valueAt(i));
                }
                mListener.onSearchFinished(finalCount);
            }
        });
    }

    /**
     * Walks back from start, at most 20 steps, stopping at a space, ".", "!", "?", an angle
     * bracket or a slash, and returns "..." plus the text in between. Example: in "hello world"
     * with a match "rld" at 8, the walk stops at the space at 5 and gives "...wo".
     */
    private String getWordBefore(int start, String searchString) {
        int i = start;
        while (start - i < 20 && i > 0
                && searchString.charAt(i) != ' '
                && searchString.charAt(i) != '.'
                && searchString.charAt(i) != '!'
                && searchString.charAt(i) != '?'
                && searchString.charAt(i) != '<'
                && searchString.charAt(i) != '>'
                && searchString.charAt(i) != '\\'
                && searchString.charAt(i) != '/') {
            i--;
        }

        i++;

        String w = "";

        if (i < start)
            w = searchString.substring(i, start);

        return "..." + w;
    }

    /**
     * Returns up to 100 characters after the match, fewer near the end of the text.
     */
    private String getWordAfter(int index, String searchString) {
        return searchString.substring(index, Math.min(searchString.length(), index + MAX_STRING_LENGTH));
    }

    public interface OnSearchUpdateListener {
        void onSearchFinished(int matchCount);
    }
}
