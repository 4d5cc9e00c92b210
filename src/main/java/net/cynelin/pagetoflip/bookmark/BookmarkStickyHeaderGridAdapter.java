/*
 * Turns a bookmark list into a flat list of grid items for a SuperSLIM sectioned grid, with one
 * section per run of bookmarks that share a document title. setBookmarks builds the items and
 * records where each item's section starts. onBindViewHolder passes that position to the layout
 * manager and marks the first item of each section with the grid layout. Whether headers are shown
 * is fixed in the constructor.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tonicartos.superslim.GridSLM;

import java.util.ArrayList;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;

public class BookmarkStickyHeaderGridAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {
    private final Context mContext;
    private final BookmarkViewHolder.OnBookmarkClickListener mOnBookmarkClickListener;
    private final DialogFragmentStarter mDialogFragmentStarter;

    public static final int VIEW_TYPE_CONTENT = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    /**
     * Holds headers and bookmarks in display order; each item carries the adapter position at
     * which its section begins.
     */
    private final ArrayList<BookmarkGridItem> mItems;
    private final boolean mHeadersVisible;

    public BookmarkStickyHeaderGridAdapter(Context context,
                                           BookmarkViewHolder.OnBookmarkClickListener onBookmarkClickListener,
                                           DialogFragmentStarter dialogFragmentStarter,
                                           boolean headersVisible) {
        mContext = context;
        mOnBookmarkClickListener = onBookmarkClickListener;
        mDialogFragmentStarter = dialogFragmentStarter;
        mHeadersVisible = headersVisible;
        mItems = new ArrayList<>();
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BookmarkViewHolder viewHolder;
        if (viewType == VIEW_TYPE_HEADER) {
            viewHolder = new BookmarkViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_grid_header, parent, false));
        } else {
            viewHolder = new BookmarkViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bookmark_grid_item, parent, false));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BookmarkViewHolder holder, int position) {
        BookmarkGridItem item = mItems.get(position);
        View view = holder.itemView;

        // Handle view
        holder.bindItem(mContext, mDialogFragmentStarter, mOnBookmarkClickListener, item);

        // Apply layouts.
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(view.getLayoutParams());
        // Only the section's first item carries the grid settings for the whole section. That item
        // is the header when headers are shown, and otherwise the first bookmark.
        if (position == item.sectionFirstPosition) {
            lp.setSlm(GridSLM.ID);
            lp.headerEndMarginIsAuto = true;
            lp.headerStartMarginIsAuto = true;
            lp.setColumnWidth(mContext.getResources().getDimensionPixelSize(R.dimen.grid_column_width));
        }
        lp.setFirstPosition(item.sectionFirstPosition);
        view.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setBookmarks(BookmarkList bookmarks) {
        mItems.clear();
        // Sections follow runs of equal titles in list order, so the list must already be grouped
        // by title; a title that recurs later opens a second section.
        String lastTitle = "";
        int lastHeaderPosition = 0;
        int headerCount = 0;
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bm  = bookmarks.get(i);
            String title = bm.document.getTitle();
            if (!TextUtils.equals(lastTitle,title)) {
                // Worked case with headers for titles A, A, B: A gives a header at 0 and items at
                // 1 and 2, all in section 0. B gives 2 + 1 = 3, so a header at 3 and an item at 4.
                // Without headers, the sections start at 0 and 2.
                lastHeaderPosition = i + headerCount;
                lastTitle = title;
                // Only shown headers take a position.
                if (mHeadersVisible) {
                    headerCount++;
                    mItems.add(new BookmarkGridItem(lastHeaderPosition, true, null, lastTitle));
                }
            }
            mItems.add(new BookmarkGridItem(lastHeaderPosition, false, bm,null));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }
}
