/*
 * Stand-in for SuperSLiM's LayoutManager (com.tonicartos.superslim, not served on any Maven
 * repository): a vertically scrolling RecyclerView layout manager for sectioned lists, written from
 * the callers of this project. It lays out, recycles and scrolls rows of views:
 * - a section is the run of items whose GridSLM.LayoutParams name the same first position; the
 *   first item of a section carries the section's settings (layout id, column width, header
 *   margins);
 * - the first item of a section is its header when its layout width is MATCH_PARENT; the header
 *   takes a row of its own across the list;
 * - the other items of a grid section (GridSLM.ID) fill rows of width / columnWidth columns, each
 *   exactly columnWidth wide, the columns centred in the list; other sections use one column.
 * Only left-to-right layout is supported.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout manager for lists of sections, each with an optional header and a grid of items.
 */
public class LayoutManager extends RecyclerView.LayoutManager {

    private static final String STATE_POSITION = "position";
    private static final String STATE_OFFSET = "offset";

    /**
     * Adapter position of the first row at the top of the list.
     */
    private int mAnchorPosition;
    /**
     * Top of that row relative to the top padding; zero or negative.
     */
    private int mAnchorOffset;
    /**
     * Position asked for by scrollToPosition, or NO_POSITION.
     */
    private int mPendingPosition = RecyclerView.NO_POSITION;
    /**
     * Sections met since the last layout, by their first position.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();
    private final List<View> mRowViews = new ArrayList<>();
    private final Rect mInsets = new Rect();

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new GridSLM.LayoutParams(c, attrs);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof GridSLM.LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        mSections.clear();
        mAnchorPosition = 0;
        mAnchorOffset = 0;
        mPendingPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putInt(STATE_POSITION, mAnchorPosition);
        state.putInt(STATE_OFFSET, mAnchorOffset);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            mAnchorPosition = ((Bundle) state).getInt(STATE_POSITION);
            mAnchorOffset = ((Bundle) state).getInt(STATE_OFFSET);
            requestLayout();
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Section settings depend on the data and the width, both of which may have changed.
        mSections.clear();
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            mAnchorPosition = 0;
            mAnchorOffset = 0;
            return;
        }

        int anchor = mAnchorPosition;
        int offset = mAnchorOffset;
        if (mPendingPosition != RecyclerView.NO_POSITION) {
            anchor = mPendingPosition;
            offset = 0;
            mPendingPosition = RecyclerView.NO_POSITION;
        } else {
            // Keep the first row that is still in the data where it is.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                if (!lp.isItemRemoved()) {
                    anchor = lp.getViewLayoutPosition();
                    offset = rowTop(child) - getPaddingTop();
                    break;
                }
            }
        }
        anchor = Math.max(0, Math.min(anchor, count - 1));
        offset = Math.min(0, offset);

        detachAndScrapAttachedViews(recycler);
        anchor = rowStart(recycler, anchor);

        int bottomEdge = getHeight() - getPaddingBottom();
        int top = getPaddingTop() + offset;
        int position = anchor;
        while (position < count && top < bottomEdge) {
            top = addRow(recycler, position, top, false, count);
            position = getPosition(getChildAt(getChildCount() - 1)) + 1;
        }

        if (getChildCount() > 0) {
            // Close a gap below the last row with rows from above, e.g. after items were removed.
            int bottom = lastBottom();
            if (bottom < bottomEdge) {
                scrollBy(bottom - bottomEdge, recycler, state);
            }
            updateAnchor();
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    /**
     * Moves the rows by dy (positive moves the content up), adding the rows that come into view
     * and recycling the rows that leave it. The list does not move past its first or last row.
     *
     * @return the distance actually scrolled.
     */
    private int scrollBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        int topEdge = getPaddingTop();
        int bottomEdge = getHeight() - getPaddingBottom();
        int count = state.getItemCount();
        int delta;
        if (dy > 0) {
            int bottom = lastBottom();
            int next = getPosition(getChildAt(getChildCount() - 1)) + 1;
            while (bottom - dy < bottomEdge && next < count) {
                bottom = addRow(recycler, next, bottom, false, count);
                next = getPosition(getChildAt(getChildCount() - 1)) + 1;
            }
            delta = Math.min(dy, Math.max(0, bottom - bottomEdge));
        } else {
            int top = rowTop(getChildAt(0));
            int first = getPosition(getChildAt(0));
            while (top - dy > topEdge && first > 0) {
                top = addRow(recycler, rowStart(recycler, first - 1), top, true, first);
                first = getPosition(getChildAt(0));
            }
            delta = Math.max(dy, Math.min(0, top - topEdge));
        }
        offsetChildrenVertical(-delta);
        recycleOutside(recycler);
        updateAnchor();
        return delta;
    }

    /**
     * Adds the row that starts at the given position.
     *
     * @param start first adapter position of the row.
     * @param edge  top of the row, or its bottom if above is true.
     * @param above true to add the row above the present rows, false to add it below.
     * @param end   position the row must stop before.
     * @return the bottom of the new row, or its top if above is true.
     */
    private int addRow(RecyclerView.Recycler recycler, int start, int edge, boolean above, int end) {
        View first = recycler.getViewForPosition(start);
        int sectionFirst = sectionStart(params(first), start);
        Section section = getSection(recycler, sectionFirst, start, first);
        boolean header = start < section.contentStart;

        List<View> views = mRowViews;
        views.add(first);
        if (!header) {
            for (int p = start + 1; views.size() < section.columns && p < end; p++) {
                View view = recycler.getViewForPosition(p);
                if (sectionStart(params(view), p) != sectionFirst) {
                    // The next section starts here; the view is fetched again for the next row.
                    recycler.recycleView(view);
                    break;
                }
                views.add(view);
            }
        }

        int cellWidth = header ? section.headerRight - section.headerLeft : section.cellWidth;
        int height = 0;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (above) {
                addView(view, i);
            } else {
                addView(view);
            }
            measureCell(view, cellWidth);
            height = Math.max(height, outerHeight(view));
        }
        int top = above ? edge - height : edge;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            int left = header ? section.headerLeft : section.gridLeft + i * section.cellWidth;
            layoutDecoratedWithMargins(view, left, top, left + cellWidth, top + outerHeight(view));
        }
        views.clear();
        return above ? top : top + height;
    }

    private void measureCell(View view, int width) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        calculateItemDecorationsForChild(view, mInsets);
        int horizontal = lp.leftMargin + lp.rightMargin + mInsets.left + mInsets.right;
        int vertical = lp.topMargin + lp.bottomMargin + mInsets.top + mInsets.bottom;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, width - horizontal),
                View.MeasureSpec.EXACTLY);
        int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                getPaddingTop() + getPaddingBottom() + vertical, lp.height, true);
        view.measure(widthSpec, heightSpec);
    }

    /**
     * Height of a laid out or measured view with its decorations and margins.
     */
    private int outerHeight(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
    }

    /**
     * Top of the row a laid out view belongs to; all views of a row share it.
     */
    private int rowTop(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedTop(view) - lp.topMargin;
    }

    private int rowBottom(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedBottom(view) + lp.bottomMargin;
    }

    private int lastBottom() {
        int bottom = Integer.MIN_VALUE;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (rowTop(child) != rowTop(getChildAt(getChildCount() - 1))) {
                break;
            }
            bottom = Math.max(bottom, rowBottom(child));
        }
        return bottom;
    }

    /**
     * Removes the rows that lie wholly above or below the list, keeping at least one row.
     */
    private void recycleOutside(RecyclerView.Recycler recycler) {
        int topEdge = getPaddingTop();
        int bottomEdge = getHeight() - getPaddingBottom();
        while (getChildCount() > 0) {
            int top = rowTop(getChildAt(0));
            int end = 1;
            int bottom = rowBottom(getChildAt(0));
            while (end < getChildCount() && rowTop(getChildAt(end)) == top) {
                bottom = Math.max(bottom, rowBottom(getChildAt(end)));
                end++;
            }
            if (end >= getChildCount() || bottom > topEdge) {
                break;
            }
            for (int i = end - 1; i >= 0; i--) {
                removeAndRecycleViewAt(i, recycler);
            }
        }
        while (getChildCount() > 0) {
            int top = rowTop(getChildAt(getChildCount() - 1));
            int start = getChildCount() - 1;
            while (start > 0 && rowTop(getChildAt(start - 1)) == top) {
                start--;
            }
            if (start == 0 || top < bottomEdge) {
                break;
            }
            for (int i = getChildCount() - 1; i >= start; i--) {
                removeAndRecycleViewAt(i, recycler);
            }
        }
    }

    private void updateAnchor() {
        if (getChildCount() > 0) {
            View first = getChildAt(0);
            mAnchorPosition = getPosition(first);
            mAnchorOffset = rowTop(first) - getPaddingTop();
        }
    }

    /**
     * @return the first position of the row that holds the given position.
     */
    private int rowStart(RecyclerView.Recycler recycler, int position) {
        int sectionFirst = sectionStart(peekParams(recycler, position), position);
        Section section = getSection(recycler, sectionFirst, -1, null);
        if (position < section.contentStart) {
            return position;
        }
        int column = (position - section.contentStart) % section.columns;
        return position - column;
    }

    /**
     * Reads the settings of the section that starts at the given position.
     *
     * @param knownPosition position of a view already at hand but not yet added, or -1.
     * @param knownView     that view.
     */
    private Section getSection(RecyclerView.Recycler recycler, int sectionFirst, int knownPosition,
                               View knownView) {
        Section section = mSections.get(sectionFirst);
        if (section != null) {
            return section;
        }
        GridSLM.LayoutParams lp = sectionFirst == knownPosition ? params(knownView)
                : peekParams(recycler, sectionFirst);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int width = Math.max(0, right - left);
        int columnWidth = lp != null && lp.getSlm() == GridSLM.ID ? lp.getColumnWidth() : -1;

        section = new Section();
        section.contentStart = lp != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                ? sectionFirst + 1 : sectionFirst;
        if (columnWidth > 0 && columnWidth < width) {
            section.columns = width / columnWidth;
            section.cellWidth = columnWidth;
        } else {
            section.columns = 1;
            section.cellWidth = width;
        }
        section.gridLeft = left + (width - section.columns * section.cellWidth) / 2;
        section.headerLeft = lp != null && lp.headerStartMarginIsAuto ? section.gridLeft : left;
        section.headerRight = lp != null && lp.headerEndMarginIsAuto
                ? section.gridLeft + section.columns * section.cellWidth : right;
        mSections.put(sectionFirst, section);
        return section;
    }

    /**
     * Layout parameters of the item at a position, bound for it. A view fetched only for this is
     * handed back to the recycler.
     */
    private GridSLM.LayoutParams peekParams(RecyclerView.Recycler recycler, int position) {
        View view = findViewByPosition(position);
        if (view != null) {
            return params(view);
        }
        view = recycler.getViewForPosition(position);
        GridSLM.LayoutParams lp = params(view);
        recycler.recycleView(view);
        return lp;
    }

    private static GridSLM.LayoutParams params(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp instanceof GridSLM.LayoutParams ? (GridSLM.LayoutParams) lp : null;
    }

    /**
     * First position of the section of an item. An item without a valid first position (none, or
     * one after itself) starts a section of its own.
     */
    private static int sectionStart(GridSLM.LayoutParams lp, int position) {
        int first = lp != null ? lp.getFirstPosition() : -1;
        return first >= 0 && first <= position ? first : position;
    }

    /**
     * Layout of one section for the present width.
     */
    private static class Section {
        /**
         * First position of the grid items: the section's first position, or the one after its
         * header.
         */
        int contentStart;
        int columns;
        int cellWidth;
        int gridLeft;
        int headerLeft;
        int headerRight;
    }
}
