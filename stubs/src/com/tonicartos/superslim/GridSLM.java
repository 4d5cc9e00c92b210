/*
 * Stand-in for SuperSLiM's GridSLM (com.tonicartos.superslim, not served on any Maven repository):
 * the grid section id and the per-item layout parameters that the adapter sets and
 * com.tonicartos.superslim.LayoutManager reads. Written from the callers of this project.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Grid section layout: the items of a section are laid out in columns of a fixed width.
 */
public class GridSLM {

    /**
     * Section layout id of the grid, passed to {@link LayoutParams#setSlm(int)}.
     */
    public static final int ID = 2;

    private GridSLM() {
    }

    /**
     * Layout parameters of an item in a sectioned list. Every item names the first position of its
     * section; the first item of a section also carries the section's settings (layout id, column
     * width and header margins).
     */
    public static class LayoutParams extends RecyclerView.LayoutParams {

        /**
         * If true the end edge of the section header lines up with the end of the grid columns
         * instead of the end of the list.
         */
        public boolean headerEndMarginIsAuto;

        /**
         * If true the start edge of the section header lines up with the start of the grid columns
         * instead of the start of the list.
         */
        public boolean headerStartMarginIsAuto;

        private int mSlm = -1;
        private int mColumnWidth = -1;
        private int mFirstPosition = -1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Makes grid layout parameters with the size and margins of the given ones. The section
         * settings start unset, so the caller sets them again on every bind.
         *
         * @param source layout parameters of the view, may be null.
         * @return new layout parameters.
         */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (source instanceof ViewGroup.MarginLayoutParams) {
                return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            }
            return new LayoutParams(source);
        }

        /**
         * Sets the layout of the section this item starts, e.g. {@link GridSLM#ID}. Any other id
         * lays the section out in a single column.
         */
        public void setSlm(int id) {
            mSlm = id;
        }

        /**
         * Sets the column width in pixels of the section this item starts.
         */
        public void setColumnWidth(int columnWidth) {
            mColumnWidth = columnWidth;
        }

        /**
         * Sets the adapter position of the first item of the section this item belongs to.
         */
        public void setFirstPosition(int firstPosition) {
            mFirstPosition = firstPosition;
        }

        int getSlm() {
            return mSlm;
        }

        int getColumnWidth() {
            return mColumnWidth;
        }

        int getFirstPosition() {
            return mFirstPosition;
        }
    }
}
