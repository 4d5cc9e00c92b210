/*
 * Shows the bookmarks of every document in a sectioned grid. onCreate injects the click listener
 * through the Application. onCreateView restarts the bookmark loader and wires a RecyclerView with
 * a SuperSLIM LayoutManager and the sticky-header adapter. The loader sorts the bookmarks with the
 * comparator built here, and onLoadFinished passes them to the adapter and toggles the empty view.
 * Item clicks reach onBookmarkClick and go on to the injected listener, which gets this fragment
 * so it can show dialogs through showDialogFragment.
 */
package net.cynelin.pagetoflip.bookmark;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.superslim.LayoutManager;

import java.util.Comparator;

import javax.inject.Inject;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.BaseFragment;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;

/**
 * Fragment that shows bookmarks for all documents.
 */
public class BookmarkFragment

        extends BaseFragment

        implements LoaderManager.LoaderCallbacks<BookmarkList>,
        DialogFragmentStarter,
        ActivityProvider,
        BookmarkViewHolder.OnBookmarkClickListener {

    @Inject
    BookmarkClickListener bookmarkClickListener;
    /**
     * The empty-state view, shown only while the loaded list has no bookmarks.
     */
    private View mNoContentView;
    private BookmarkStickyHeaderGridAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application coopSkayApp = (Application) getActivity().getApplication();
        // Injection happens here, before any click can reach onBookmarkClick, which needs
        // bookmarkClickListener.
        coopSkayApp.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initialize loader to load bookmarks
        getLoaderManager().restartLoader(BookmarkLoader.BOOK_MARK_LOADER, null, this);

        // inflate layout
        View contentView = inflater.inflate(R.layout.bookmark_fragment, container, false);

        // get recycler view
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);

        // get view shown when there are no bookmarks
        mNoContentView = contentView.findViewById(R.id.no_bookmarks);

        // create a new layout manager
        LayoutManager lm = new LayoutManager(getActivity());
        // The SuperSLIM layout manager lays out the header and section items the adapter produces.
        recyclerView.setLayoutManager(lm);

        // create a new adapter and set them to the recycler view
        mAdapter = new BookmarkStickyHeaderGridAdapter(getActivity(), this, this, true);
        recyclerView.setAdapter(mAdapter);

        return contentView;
    }

    @Override
    public Loader<BookmarkList> onCreateLoader(int id, Bundle args) {
        // Sorted by document title, then page, because the adapter starts a section whenever the
        // title changes.
        return new BookmarkLoader(getActivity(), new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark lhs, Bookmark rhs) {
                // A null title is treated as "", so documents without a title sort first.
                String lhsTitle = lhs.document.getTitle() != null ? lhs.document.getTitle() : "";
                String rhsTitle = rhs.document.getTitle() != null ? rhs.document.getTitle() : "";
                int result = lhsTitle.compareToIgnoreCase(rhsTitle);
                if (result == 0) {
                    // Titles equal ignoring case are split case-sensitively: "Apple" comes before
                    // "apple" because 'A' < 'a'.
                    result = lhsTitle.compareTo(rhsTitle);
                }
                if (result == 0) {
                    // Different documents with the same title are ordered by id, so each
                    // document's bookmarks stay together.
                    result = Long.compare(lhs.document.getId(), rhs.document.getId());
                }
                // Within one document, bookmarks run by ascending page number.
                return result != 0 ? result : Integer.compare(lhs.pageNumber, rhs.pageNumber);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<BookmarkList> loader, BookmarkList data) {
        mAdapter.setBookmarks(data);
        // An empty list shows the no-bookmarks view and hides nothing else.
        mNoContentView.setVisibility(data.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Nothing is cleared here; the adapter keeps the last list it received.
     */
    @Override
    public void onLoaderReset(Loader<BookmarkList> loader) {
    }

    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getFragmentManager(), tag);
    }

    /**
     * Passes this fragment as the dialog starter, so the listener can open dialogs through
     * showDialogFragment.
     */
    @Override
    public void onBookmarkClick(View view, Bookmark bookmark) {
        // use the bookmark clicked listener to get notified when user clicks on the bookmark
        bookmarkClickListener.onBookmarkClick(getActivity(), view, bookmark, this);
    }
}
