/*
 * Overlay page that lists the bookmarks of one document, whose id comes from the documentId
 * argument. createContentView builds the grid with headers turned off and restarts the loader.
 * onLoadFinished hands the loaded list to the adapter. Tapping a bookmark reports its page to the
 * thumbnail listener and then goes back; this fragment also starts the delete dialogs.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.superslim.LayoutManager;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.ThumbnailsFragment;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.menu.OverlayContentFragment;

public class BookmarkViewerFragment extends OverlayContentFragment
        implements LoaderManager.LoaderCallbacks<BookmarkList>, DialogFragmentStarter, ActivityProvider,
        BookmarkViewHolder.OnBookmarkClickListener {
    private long mDocumentId;
    private BookmarkStickyHeaderGridAdapter mAdapter;
    private View mNoContentView;
    private ThumbnailsFragment.OnThumbnailClickListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing documentId key reads as 0.
        mDocumentId = getArguments().getLong("documentId");
    }

    @Override
    protected View[] getButtons(Context context) {
        return new View[0];
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent) {
        // Restarting rather than initialising the loader makes every new content view load fresh
        // data instead of reusing an earlier result.
        getLoaderManager().restartLoader(596534,null,this);
        View v = LayoutInflater.from(context).inflate(R.layout.bookmark_viewer_fragment, parent, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mNoContentView = v.findViewById(R.id.no_bookmarks);
        recyclerView.setLayoutManager(new LayoutManager(getActivity()));
        mAdapter = new BookmarkStickyHeaderGridAdapter(getActivity(),this,this,false);
        recyclerView.setAdapter(mAdapter);
        return v;
    }

    @Override
    public Loader<BookmarkList> onCreateLoader(int id, Bundle args) {
        return new BookmarkLoader(getActivity(), mDocumentId);
    }

    @Override
    public void onLoadFinished(Loader<BookmarkList> loader, BookmarkList data) {
        mAdapter.setBookmarks(data);
        // The empty-state view is shown only when the list has no bookmarks.
        mNoContentView.setVisibility(data.size()>0?View.GONE:View.VISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<BookmarkList> loader) {

    }

    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String fqcn) {
        dialogFragment.show(getFragmentManager(), fqcn);
    }

    /**
     * Setting a listener is optional; with none set, a tap only goes back.
     */
    public void setListener(ThumbnailsFragment.OnThumbnailClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onBookmarkClick(View view, Bookmark bookmark) {
        if (mListener != null) {
            mListener.onThumbnailClick(bookmark.pageNumber);
        }
        // Runs after the page has been reported and hands control to the activity's back handling.
        getActivity().onBackPressed();
    }

}
