/*
 * Builds six children in screen order: two buttons, two page number views, then two more buttons,
 * each button forwarding to the page change listener. Page numbers arrive through onPageChanged,
 * which may run off the main thread, and controller changes through onPageNumberSelectionChange.
 * Both end in refreshPageViews on the main thread, which reads mLeftPage, mRightPage and the
 * controller to set each view's text, tag, state and spoken description. onTouch runs a small tap
 * detector over the page's raw touches and delays the toggle by the double tap timeout, so that a
 * second tap can cancel it.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cynelin.pagecurl.OnPageChangeClickListener;
import net.cynelin.pagecurl.OnPageChangedListener;
import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.viewer.R;

/**
 * Page bar of the viewer: first, previous, the numbers of the pages on screen, next and last. A
 * page number shows the page's state from the page number controller (selected = bookmarked,
 * activated = has a note); a tap or long tap on it asks the controller to change it. A single tap
 * on the page (reported through onTouch) shows or hides the bar.
 */
public class Navigator extends LinearLayout implements View.OnTouchListener, View.OnClickListener,
        View.OnLongClickListener, OnPageChangedListener,
        AbstractPageNumberController.OnPageNumberSelectionChangeListener {

    /**
     * Bound to the main looper, so runnables posted from any thread run where views may be
     * changed.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnPageChangeClickListener mOnPageChangeClickListener;
    private AbstractPageNumberController mPageNumberController;

    private TextView mFirstButton;
    private TextView mPreviousButton;
    private TextView mNextButton;
    private TextView mLastButton;
    private TextView mLeftPageView;
    private TextView mRightPageView;
    /** Zero-based numbers of the pages on screen, -1 for none. */
    private int mLeftPage = -1;
    private int mRightPage = -1;

    /**
     * Distance in pixels a finger may move and still count as a tap.
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Set on ACTION_DOWN and cleared by movement past the slop, a second finger, a cancel or the
     * up event.
     */
    private boolean mTapPossible;
    /**
     * True while mToggleRunnable waits out its delay; a down in that time is taken as the second
     * tap of a double tap.
     */
    private boolean mTogglePending;

    private final Runnable mToggleRunnable = new Runnable() {
        @Override
        public void run() {
            mTogglePending = false;
            // Flips between VISIBLE and GONE; INVISIBLE is not VISIBLE, so it also becomes
            // VISIBLE.
            setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    };

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPageViews();
        }
    };

    public Navigator(Context context) {
        super(context);
        init(context);
    }

    public Navigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Navigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(res.getColor(R.color.overlay_menu_background));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setDividerDrawable(res.getDrawable(R.drawable.menu_item_divider));
            setShowDividers(SHOW_DIVIDER_MIDDLE);
        }

        // Each create method adds its view as it goes, so the order of these calls is the order on
        // screen.
        mFirstButton = createButton(context, R.string.viewer_navigator_first);
        mPreviousButton = createButton(context, R.string.viewer_navigator_previous);
        mLeftPageView = createPageView(context);
        mRightPageView = createPageView(context);
        mNextButton = createButton(context, R.string.viewer_navigator_next);
        mLastButton = createButton(context, R.string.viewer_navigator_last);
        // Both pages start at -1, so both page views start hidden.
        refreshPageViews();
    }

    private TextView createButton(Context context, int text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        int padding = Utils.dipToPx(context, 10);
        button.setPadding(padding, 0, padding, 0);
        button.setBackgroundResource(Utils.getThemeResourceId(context.getTheme(), R.attr.viewer_menu_button_bg));
        button.setOnClickListener(this);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.default_button_size);
        button.setMinWidth(buttonSize);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, buttonSize));
        return button;
    }

    private TextView createPageView(Context context) {
        TextView pageView = new TextView(context);
        pageView.setGravity(Gravity.CENTER);
        pageView.setTextColor(Color.WHITE);
        pageView.setBackgroundResource(R.drawable.navigator_page_number);
        pageView.setOnClickListener(this);
        // Taps and long taps on page views go to the controller; the tag set in refreshPageView
        // names the page.
        pageView.setOnLongClickListener(this);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.default_button_size);
        pageView.setMinWidth(buttonSize);
        addView(pageView, new LayoutParams(LayoutParams.WRAP_CONTENT, buttonSize));
        return pageView;
    }

    /**
     * The listener (the curl fragment) gets the button clicks and reports the pages on screen
     * back through onPageChanged.
     */
    public void setOnPageChangeClickListener(OnPageChangeClickListener listener) {
        mOnPageChangeClickListener = listener;
        if (listener != null) {
            listener.setOnPageChangedListener(this);
        }
    }

    /**
     * Without a controller the page numbers only show the numbers.
     */
    public void setPageNumberController(AbstractPageNumberController controller) {
        // The old controller is detached first, so it stops calling back into this bar.
        if (mPageNumberController != null) {
            mPageNumberController.setOnPageNumberSelectionChangeListener(null);
        }
        mPageNumberController = controller;
        if (controller != null) {
            controller.setOnPageNumberSelectionChangeListener(this);
        }
        // Refreshes at once on the main thread, otherwise posts the refresh.
        runOnMainThread(mRefreshRunnable);
    }

    /**
     * In single page mode left is Integer.MIN_VALUE; a spread without a left or right page gives
     * -1 there. May be called off the main thread.
     */
    @Override
    public void onPageChanged(final int left, final int right) {
        // Always posted, even on the main thread, so mLeftPage and mRightPage are only written on
        // the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any negative value, including Integer.MIN_VALUE, becomes -1, which hides that
                // view. Example: left MIN_VALUE and right 4 show only "5".
                mLeftPage = left >= 0 ? left : -1;
                mRightPage = right >= 0 ? right : -1;
                refreshPageViews();
            }
        });
    }

    @Override
    public void onPageNumberSelectionChange() {
        runOnMainThread(mRefreshRunnable);
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs before this call returns; on any other thread it is
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    private void refreshPageViews() {
        refreshPageView(mLeftPageView, mLeftPage);
        refreshPageView(mRightPageView, mRightPage);
    }

    private void refreshPageView(TextView pageView, int page) {
        // A negative page hides the view and clears its tag, so taps on it find no Integer and do
        // nothing.
        if (page < 0) {
            pageView.setVisibility(GONE);
            pageView.setTag(null);
            return;
        }
        pageView.setVisibility(VISIBLE);
        pageView.setTag(page);
        // Shown one-based: page 0 reads "1".
        pageView.setText(String.valueOf(page + 1));
        boolean selected = mPageNumberController != null && mPageNumberController.isPageNumberSelected(page);
        boolean activated = mPageNumberController != null && mPageNumberController.isPageNumberActivated(page);
        pageView.setSelected(selected);
        // setActivated needs API 11, so older versions do not show the note state; the description
        // below still names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pageView.setActivated(activated);
        }
        // The spoken text is the page string for the one-based number, followed by the bookmarked
        // and note strings when they apply, each after a comma.
        StringBuilder description = new StringBuilder(getResources().getString(R.string.viewer_navigator_page_d, page + 1));
        if (selected) {
            description.append(", ").append(getResources().getString(R.string.viewer_navigator_bookmarked));
        }
        if (activated) {
            description.append(", ").append(getResources().getString(R.string.viewer_navigator_note));
        }
        pageView.setContentDescription(description);
    }

    @Override
    public void onClick(View v) {
        if (v == mLeftPageView || v == mRightPageView) {
            Object tag = v.getTag();
            // A tap toggles the bookmark state: the controller gets the opposite of
            // isPageNumberSelected, together with the tapped view.
            if (mPageNumberController != null && tag instanceof Integer) {
                int page = (Integer) tag;
                mPageNumberController.changePageNumberSelection(page,
                        !mPageNumberController.isPageNumberSelected(page), v);
            }
        } else if (mOnPageChangeClickListener != null) {
            // The previous and next buttons map to onLeftClick and onRightClick.
            if (v == mFirstButton) {
                mOnPageChangeClickListener.onFirstClick();
            } else if (v == mPreviousButton) {
                mOnPageChangeClickListener.onLeftClick();
            } else if (v == mNextButton) {
                mOnPageChangeClickListener.onRightClick();
            } else if (v == mLastButton) {
                mOnPageChangeClickListener.onLastClick();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A hidden page view has no tag, so the long tap is not consumed and false is returned.
        Object tag = v.getTag();
        if (mPageNumberController != null && tag instanceof Integer) {
            int page = (Integer) tag;
            // The same toggle as a tap, sent to the controller's long-tap method.
            mPageNumberController.changePageNumberSelectionLong(page,
                    !mPageNumberController.isPageNumberSelected(page), v);
            return true;
        }
        return false;
    }

    /**
     * Gets every touch on the page. A single tap (no movement, one finger, not followed by a second
     * tap within the double tap time, which zooms) toggles the bar.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // A down while a toggle is pending cannot start a tap, so the second tap of a
                // double tap toggles nothing.
                mTapPossible = !mTogglePending;
                if (mTogglePending) {
                    // Second tap of a double tap.
                    mMainHandler.removeCallbacks(mToggleRunnable);
                    mTogglePending = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // A second finger or a cancel means the gesture is not a single tap.
                mTapPossible = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving past the slop on either axis ends the tap; with a 16 px slop, for
                // example, a 20 px drag along x does.
                if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mTapPossible = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Touches held for the long press timeout or longer do not count. The toggle waits
                // for the double tap timeout, so a following down can remove it.
                if (mTapPossible && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                    mTogglePending = true;
                    mMainHandler.postDelayed(mToggleRunnable, ViewConfiguration.getDoubleTapTimeout());
                }
                mTapPossible = false;
                break;
        }
        // Returns false, so the touched view still handles every event itself.
        return false;
    }
}
