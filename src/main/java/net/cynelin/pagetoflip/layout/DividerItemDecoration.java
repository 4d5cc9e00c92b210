package net.cynelin.pagetoflip.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a horizontal line between the rows of a vertical list and keeps room for it below each row
 * except the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Colour of the divider lines: a translucent grey that shows on light and dark backgrounds.
     */
    private static final int DIVIDER_COLOR = 0x40808080;

    private final int mInset;
    private final int mHeight;
    private final Paint mPaint = new Paint();

    /**
     * @param inset  space in pixels left free at both ends of each divider, 0 for full width.
     * @param height thickness of the divider in pixels.
     */
    public DividerItemDecoration(int inset, int height) {
        mInset = inset;
        mHeight = height;
        mPaint.setColor(DIVIDER_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDividerBelow(view, parent, state)) {
            // Room only below the item, as tall as the divider, so the divider drawn there covers
            // no row.
            outRect.set(0, 0, 0, mHeight);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Example: width 400, padding 16 on each side and inset 8 give a line from 24 to 376.
        int left = parent.getPaddingLeft() + mInset;
        int right = parent.getWidth() - parent.getPaddingRight() - mInset;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerBelow(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bottom margin puts the line below the item's margin; the translation makes it
            // follow the item while it animates.
            int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + mHeight, mPaint);
        }
    }

    private static boolean hasDividerBelow(View view, RecyclerView parent, RecyclerView.State state) {
        // Views being removed have NO_POSITION and get no divider.
        int position = parent.getChildAdapterPosition(view);
        // Compared with the state's item count, so the last item gets no divider while data
        // changes.
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }
}
