/*
 * Builds the viewer menu from how far the document has loaded, and turns a tapped item id into an
 * overlay fragment that it shows through showOverlay. Overlays that report back get one of three
 * shared listener objects, which setListener picks by item id. Page taps move the curl fragment,
 * compare taps start a side by side view, and search hands back its text for the next opening. The
 * constructor reconnects overlays already found under those ids, and changeParams forgets the
 * search text.
 */
package net.cynelin.pagetoflip.menu;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagetoflip.ArticlesFragment;
import net.cynelin.pagetoflip.PageDownloadFragment;
import net.cynelin.pagetoflip.SearchFragment;
import net.cynelin.pagetoflip.ThumbnailsFragment;
import net.cynelin.pagetoflip.TutorialFragment;
import net.cynelin.pagetoflip.bookmark.BookmarkViewerFragment;
import net.cynelin.pagetoflip.bookmark.NoteViewerFragment;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.viewer.R;

/**
 * The default viewer menu: page thumbnails, search, bookmarks, notes, comparing two pages side by
 * side, downloading pages as PDF, the shopping list of article hotspots and, when the app has
 * tutorial pages, the tutorial. Named by the viewer_menu_item_handler string.
 */
public class BaseMenuItemHandler extends AbstractMenuItemHandler {

    /**
     * Item ids are also the keys passed to showOverlay and findOverlay, so they must stay
     * distinct.
     */
    public static final int ID_THUMBNAILS = 1;
    public static final int ID_SEARCH = 2;
    public static final int ID_BOOKMARKS = 3;
    public static final int ID_NOTES = 4;
    public static final int ID_COMPARE = 5;
    public static final int ID_PAGE_DOWNLOAD = 6;
    public static final int ID_ARTICLES = 7;
    public static final int ID_TUTORIAL = 8;

    /**
     * Ids whose overlays take a listener; page download, articles and tutorial have no case in
     * setListener, so they are left out.
     */
    private static final int[] LISTENING_OVERLAYS = {ID_THUMBNAILS, ID_SEARCH, ID_BOOKMARKS, ID_NOTES, ID_COMPARE};

    /** The last searched text, offered again when search opens the next time. */
    private String mSearchText;

    /**
     * Shared by thumbnails, search, bookmarks and notes: a tapped page number becomes the curl
     * fragment's page.
     */
    private final ThumbnailsFragment.OnThumbnailClickListener mPageListener = new ThumbnailsFragment.OnThumbnailClickListener() {
        @Override
        public void onThumbnailClick(int page) {
            mFragment.setPage(page);
        }
    };

    /**
     * Set only on a thumbnails overlay opened from the compare item, so the same fragment class
     * picks a page to compare instead of jumping to it.
     */
    private final ThumbnailsFragment.OnThumbnailClickListener mCompareListener = new ThumbnailsFragment.OnThumbnailClickListener() {
        @Override
        public void onThumbnailClick(int page) {
            startCompare(page);
        }
    };

    /**
     * Keeps only the text; the match count is not used.
     */
    private final SearchFragment.OnSearchListener mSearchListener = new SearchFragment.OnSearchListener() {
        @Override
        public void onSearched(String searchText, int matchCount) {
            mSearchText = searchText;
        }
    };

    public BaseMenuItemHandler(CurlFragment fragment, Bundle extras) {
        super(fragment, extras);
        // Overlays kept over a configuration change still talk to the handler of the old activity.
        for (int id : LISTENING_OVERLAYS) {
            Fragment overlay = findOverlay(id);
            if (overlay != null) {
                // The id decides the cast in setListener, so the overlay found under an id must be
                // of the class that id opens.
                setListener(overlay, id);
            }
        }
    }

    @Override
    public void createMenu(CustomMenuList menuItems) {
        Document document = getDocument();
        // Page based items need the document's pages, which are there once it has loaded.
        boolean hasPages = document != null && document.getPageCount() > 0;
        if (hasPages) {
            addItem(menuItems, ID_THUMBNAILS, R.string.viewer_menu_thumbnails);
            addItem(menuItems, ID_SEARCH, R.string.viewer_menu_search);
        }
        // Bookmarks and notes need only the document id, so they appear as soon as a document
        // exists, even one with zero pages.
        if (document != null) {
            addItem(menuItems, ID_BOOKMARKS, R.string.viewer_menu_bookmarks);
            addItem(menuItems, ID_NOTES, R.string.viewer_menu_notes);
        }
        if (hasPages) {
            addItem(menuItems, ID_COMPARE, R.string.viewer_menu_compare);
            addItem(menuItems, ID_PAGE_DOWNLOAD, R.string.viewer_menu_page_download);
        }
        // Articles do not depend on a document and are offered in every state.
        addItem(menuItems, ID_ARTICLES, R.string.viewer_menu_articles);
        if (hasTutorial()) {
            addItem(menuItems, ID_TUTORIAL, R.string.viewer_menu_tutorial);
        }
    }

    private void addItem(CustomMenuList menuItems, int id, int caption) {
        // Each item gets -1 as icon layout, so MenuView shows only the caption, and false as
        // active.
        menuItems.add(new CustomMenuItem(id, getActivity().getString(caption), -1, false));
    }

    private boolean hasTutorial() {
        // A tutorial exists when the tutorial_views array has any entry; the TypedArray is
        // recycled right after reading its length.
        TypedArray views = getActivity().getResources().obtainTypedArray(R.array.tutorial_views);
        boolean hasViews = views.length() > 0;
        views.recycle();
        return hasViews;
    }

    @Override
    public void handleOnClick(int id) {
        Document document = getDocument();
        Fragment overlay = null;
        // Each case leaves overlay null when its checks fail, for example thumbnails with a zero
        // page document, and then nothing is shown.
        switch (id) {
            case ID_THUMBNAILS:
            // Thumbnails and compare open the same fragment; only the listener set afterwards
            // differs.
            case ID_COMPARE: {
                if (document != null && document.getPageCount() > 0) {
                    ThumbnailsFragment thumbnails = new ThumbnailsFragment();
                    // getCurrentPages drops numbers outside the document before they reach the
                    // thumbnails.
                    thumbnails.setDocument(document, getCurrentPages(document));
                    overlay = thumbnails;
                }
                break;
            }
            case ID_SEARCH: {
                if (document != null && document.getPageCount() > 0) {
                    SearchFragment search = new SearchFragment();
                    // The text first, so setDocument starts the search with it.
                    if (mSearchText != null) {
                        search.setSearchText(mSearchText);
                    }
                    search.setDocument(document);
                    overlay = search;
                }
                break;
            }
            case ID_PAGE_DOWNLOAD: {
                if (document != null && document.getPageCount() > 0) {
                    PageDownloadFragment pageDownload = new PageDownloadFragment();
                    // Nothing is selected at first, matching the inactive download button.
                    pageDownload.setDocument(document, null);
                    overlay = pageDownload;
                }
                break;
            }
            case ID_BOOKMARKS:
            case ID_NOTES: {
                if (document != null) {
                    Bundle args = new Bundle();
                    args.putLong("documentId", document.getId());
                    // The viewer fragment is created by class name, with the document id in its
                    // arguments under documentId.
                    String className = id == ID_BOOKMARKS ? BookmarkViewerFragment.class.getName()
                            : NoteViewerFragment.class.getName();
                    overlay = Fragment.instantiate(getActivity(), className, args);
                }
                break;
            }
            case ID_ARTICLES:
                overlay = new ArticlesFragment();
                break;
            case ID_TUTORIAL:
                overlay = new TutorialFragment();
                break;
        }
        if (overlay != null) {
            // The listener is wired first, with the same id that showOverlay gets.
            setListener(overlay, id);
            showOverlay(overlay, id);
        }
    }

    /**
     * Search gets two listeners: page taps jump to the page and onSearched keeps the text.
     */
    private void setListener(Fragment overlay, int id) {
        switch (id) {
            case ID_THUMBNAILS:
                ((ThumbnailsFragment) overlay).setOnThumbnailClickListener(mPageListener);
                break;
            case ID_COMPARE:
                ((ThumbnailsFragment) overlay).setOnThumbnailClickListener(mCompareListener);
                break;
            case ID_SEARCH:
                ((SearchFragment) overlay).setOnThumbnailClickListener(mPageListener);
                ((SearchFragment) overlay).setOnSearchListener(mSearchListener);
                break;
            case ID_BOOKMARKS:
                ((BookmarkViewerFragment) overlay).setListener(mPageListener);
                break;
            case ID_NOTES:
                ((NoteViewerFragment) overlay).setListener(mPageListener);
                break;
        }
    }

    /**
     * The pages on screen that belong to the document.
     */
    private int[] getCurrentPages(Document document) {
        // Two passes over the pages: the first counts valid numbers to size the array, the second
        // copies them in order. Example with 10 pages: on screen {-1, 0} gives {0}; {9, 10} gives
        // {9}.
        int[] pages = mFragment.getCurrentPages();
        int count = 0;
        for (int page : pages) {
            if (page >= 0 && page < document.getPageCount()) {
                count++;
            }
        }
        int[] valid = new int[count];
        count = 0;
        for (int page : pages) {
            if (page >= 0 && page < document.getPageCount()) {
                valid[count++] = page;
            }
        }
        return valid;
    }

    /**
     * Shows the chosen page side by side with the first page on screen, in page order.
     */
    private void startCompare(int page) {
        Document document = getDocument();
        // Without a document no page counts as on screen, so the chosen page is shown alone.
        int[] current = document != null ? getCurrentPages(document) : new int[0];
        int[] pages;
        // Only current[0] is compared. Example: on screen {7, 8}, tapping 3 gives {3, 7}; tapping
        // 7 gives {7}; with nothing on screen, tapping 3 gives {3}.
        if (current.length == 0 || current[0] == page) {
            pages = new int[]{page};
        } else {
            pages = new int[]{Math.min(current[0], page), Math.max(current[0], page)};
        }
        mFragment.startCompare(pages);
    }

    @Override
    public void changeParams(Bundle extras) {
        super.changeParams(extras);
        // Every parameter change clears the text, so the next search opens without one.
        mSearchText = null;
    }
}
