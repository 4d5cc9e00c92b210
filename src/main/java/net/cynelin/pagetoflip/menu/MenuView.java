/*
 * Stacks a fixed-height menu button above a hidden scroll view that holds the item rows. Each
 * opening asks the handler to fill a fresh CustomMenuList and builds one row per item. Each row
 * carries its item id as its tag, which lets onClick tell rows from the button. The button's
 * selected flag is the only record of whether the list is open, so show and hide set it together
 * with the scroll view's visibility.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.viewer.R;

/**
 * The viewer menu: a menu button that opens a list of the items the menu item handler builds. A
 * tap on an item closes the list and hands the item id to the handler.
 */
public class MenuView extends LinearLayout implements View.OnClickListener {

    /**
     * Null until setMenuItemHandler; show, createItemView and onClick each check it for null.
     */
    private AbstractMenuItemHandler mMenuItemHandler;
    private TextView mMenuButton;
    private ScrollView mScrollView;
    private LinearLayout mItemList;
    /**
     * Default button size in pixels: the button height, each row's height and, times three, a
     * row's minimum width.
     */
    private int mButtonSize;

    public MenuView(Context context) {
        super(context);
        init(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        mButtonSize = res.getDimensionPixelSize(R.dimen.default_button_size);
        setOrientation(VERTICAL);

        mMenuButton = new TextView(context);
        mMenuButton.setText(R.string.viewer_menu);
        mMenuButton.setGravity(Gravity.CENTER);
        mMenuButton.setTextColor(Color.WHITE);
        // 10 dp converted to pixels, used as left and right padding.
        int padding = Utils.dipToPx(context, 10);
        mMenuButton.setPadding(padding, 0, padding, 0);
        mMenuButton.setMinWidth(mButtonSize);
        mMenuButton.setBackgroundResource(Utils.getThemeResourceId(context.getTheme(), R.attr.viewer_menu_button_bg));
        mMenuButton.setOnClickListener(this);
        // Shown once there is a handler to build the items.
        mMenuButton.setVisibility(GONE);

        mScrollView = new ScrollView(context);
        mScrollView.setBackgroundColor(res.getColor(R.color.overlay_menu_background));
        // Closed at first; show makes it visible.
        mScrollView.setVisibility(GONE);

        mItemList = new LinearLayout(context);
        mItemList.setOrientation(VERTICAL);
        // LinearLayout dividers need API 11 (Honeycomb); on older versions rows are shown without
        // dividers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mItemList.setDividerDrawable(res.getDrawable(R.drawable.menu_item_divider));
            mItemList.setShowDividers(SHOW_DIVIDER_MIDDLE);
        }
        mScrollView.addView(mItemList, new ScrollView.LayoutParams(ScrollView.LayoutParams.WRAP_CONTENT,
                ScrollView.LayoutParams.WRAP_CONTENT));

        addView(mMenuButton, new LayoutParams(LayoutParams.WRAP_CONTENT, mButtonSize));
        addView(mScrollView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMenuItemHandler(AbstractMenuItemHandler menuItemHandler) {
        mMenuItemHandler = menuItemHandler;
        // Removing the handler also closes an open list, so its rows do not stay on screen.
        mMenuButton.setVisibility(menuItemHandler != null ? VISIBLE : GONE);
        if (menuItemHandler == null) {
            hide();
        }
    }

    public boolean isShowing() {
        // The button's selected state records whether the list is open.
        return mMenuButton.isSelected();
    }

    public void hide() {
        mMenuButton.setSelected(false);
        mScrollView.setVisibility(GONE);
    }

    /**
     * Rebuilds the items on every opening, so they follow the handler's current state.
     */
    private void show() {
        // Old rows are removed first; otherwise every opening would append another copy.
        mItemList.removeAllViews();
        CustomMenuList items = new CustomMenuList();
        if (mMenuItemHandler != null) {
            mMenuItemHandler.createMenu(items);
        }
        for (int i = 0; i < items.size(); i++) {
            // Rows fill the list's width and have the button's height.
            mItemList.addView(createItemView(items.get(i)),
                    new LayoutParams(LayoutParams.MATCH_PARENT, mButtonSize));
        }
        mMenuButton.setSelected(true);
        mScrollView.setVisibility(VISIBLE);
    }

    private View createItemView(CustomMenuItem item) {
        Context context = getContext();
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(HORIZONTAL);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        // Example: with a 48 px button size a row is at least 144 px wide.
        itemView.setMinimumWidth(mButtonSize * 3);
        int padding = Utils.dipToPx(context, 10);
        itemView.setPadding(padding, 0, padding, 0);
        itemView.setBackgroundResource(Utils.getThemeResourceId(context.getTheme(), R.attr.custom_menu_item_selector));

        // As in the browser menu, the image resource is a layout inflated as the icon.
        if (item.getImageResourceId() > -1) {
            // Inflated against itemView only for layout params, then added. It is made not
            // clickable, so taps reach the row's listener.
            View icon = LayoutInflater.from(context).inflate(item.getImageResourceId(), itemView, false);
            icon.setClickable(false);
            itemView.addView(icon);
        }
        TextView caption = new TextView(context);
        caption.setTextColor(Color.WHITE);
        caption.setText(item.getCaption());
        caption.setPadding(padding, 0, 0, 0);
        itemView.addView(caption);

        itemView.setContentDescription(item.getContentDescription());
        // A row shows as selected when the item is marked active or the handler reports it as
        // selected.
        itemView.setSelected(item.isActive() || (mMenuItemHandler != null && mMenuItemHandler.isSelected(item)));
        // This Integer id is what onClick passes to handleOnClick.
        itemView.setTag(item.getId());
        itemView.setOnClickListener(this);
        return itemView;
    }

    private void toggle() {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        // A row tap closes the list before the handler runs; views without an Integer tag are
        // ignored.
        if (v == mMenuButton) {
            toggle();
        } else if (v.getTag() instanceof Integer) {
            hide();
            if (mMenuItemHandler != null) {
                mMenuItemHandler.handleOnClick((Integer) v.getTag());
            }
        }
    }
}
