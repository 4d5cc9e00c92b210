/*
 * Builds an overlay screen from a strip of square menu buttons docked to one screen edge, the
 * subclass's content filling the rest, and an optional second menu beside the strip. onCreateView
 * reads the edge from a resource and asks the subclass for the content, the second menu and the
 * buttons. It then ties these views together with RelativeLayout rules that refer to generated
 * view ids. The class listens for clicks on the close button it adds itself, which sends the
 * activity back.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import net.cynelin.pagetoflip.IdGenerator;
import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.viewer.R;

public abstract class OverlayContentFragment extends Fragment implements View.OnClickListener {

    /**
     * Values of the overlay_menu_orientation resource; each picks the screen edge the button strip
     * is docked to.
     */
    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;

    /**
     * Edge read in onCreateView; only the four constants above get placement rules in the switch.
     */
    private int position;

    private View contentView;
    private ImageView closeButton;

    /**
     * The retained instance outlives activity recreation, while its views are built again through
     * onCreateView each time.
     */
    public OverlayContentFragment() {
        setRetainInstance(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();

        position = res.getInteger(R.integer.overlay_menu_orientation);

        RelativeLayout wrapperView = new RelativeLayout(getActivity());
        wrapperView.setBackgroundColor(res.getColor(R.color.viewer_overlay_background));

        contentView = createContentView(getActivity(), wrapperView);
        View secondMenu = createSecondMenuView(getActivity(), wrapperView);

        LayoutParams secondMenuParams;
        // Layout params the subclass set on the second menu are kept and only get rules added, so
        // they must be RelativeLayout.LayoutParams or the cast below fails; without any, the
        // second menu spans the width and wraps its height.
        if (secondMenu == null || secondMenu.getLayoutParams() == null) {
            secondMenuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            secondMenuParams = (LayoutParams) secondMenu.getLayoutParams();
        }

        contentView.setId(IdGenerator.generateViewId());
        // The menu's id is made before the menu exists so the content and second menu rules below
        // can already refer to it.
        int menuId = IdGenerator.generateViewId();

        int menuOrientation = LinearLayout.VERTICAL;
        int menuRule = LEFT;
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Rule placing the content relative to the second menu; it stays BELOW for the left, right
        // and top edges and becomes ABOVE for the bottom edge.
        int secondMenuRule = RelativeLayout.BELOW;

        // Example for RIGHT: the strip hugs the right edge, content and second menu both fill the
        // area left of it, and the content then sits below the second menu, which has no vertical
        // rule and so starts at the top.
        switch (position) {
            case OverlayContentFragment.LEFT: {
                menuRule = RelativeLayout.ALIGN_PARENT_LEFT;

                contentParams.addRule(RelativeLayout.RIGHT_OF, menuId);

                secondMenuParams.addRule(RelativeLayout.RIGHT_OF, menuId);
                break;
            }
            case OverlayContentFragment.RIGHT: {
                menuRule = RelativeLayout.ALIGN_PARENT_RIGHT;

                contentParams.addRule(RelativeLayout.LEFT_OF, menuId);

                secondMenuParams.addRule(RelativeLayout.LEFT_OF, menuId);
                break;
            }
            // The content sits above the strip and, when there is one, above the second menu too.
            case OverlayContentFragment.BOTTOM: {
                menuRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                menuOrientation = LinearLayout.HORIZONTAL;

                secondMenuRule = RelativeLayout.ABOVE;
                contentParams.addRule(RelativeLayout.ABOVE, menuId);
                // With a horizontal menu the second menu sits on the same row, left of the
                // right-aligned strip, at the bottom.
                secondMenuParams.addRule(RelativeLayout.LEFT_OF, menuId);
                secondMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            }
            // The second menu shares the top row with the strip, left of it, and the content lies
            // below both.
            case OverlayContentFragment.TOP: {
                menuRule = RelativeLayout.ALIGN_PARENT_TOP;
                menuOrientation = LinearLayout.HORIZONTAL;

                secondMenuRule = RelativeLayout.BELOW;
                contentParams.addRule(RelativeLayout.BELOW, menuId);
                secondMenuParams.addRule(RelativeLayout.LEFT_OF, menuId);
                break;
            }
        }

        // Only an existing second menu gets an id and is added; the content then also keeps clear
        // of it through secondMenuRule.
        if (secondMenu != null) {
            secondMenu.setId(IdGenerator.generateViewId());
            contentParams.addRule(secondMenuRule, secondMenu.getId());
            wrapperView.addView(secondMenu, secondMenuParams);
        }

        // The strip is told whether a second menu exists so that a horizontal strip wraps its
        // width and leaves the rest of its row to the second menu.
        LinearLayout menu = createMenuView(getActivity(), menuOrientation, menuRule, secondMenu != null);

        menu.setId(menuId);

        // Added without params, so the strip uses the params createMenuView set on it.
        wrapperView.addView(menu);
        wrapperView.addView(contentView, contentParams);

        return wrapperView;
    }

    /**
     * Hook returning no second menu by default; overriding it adds a view placed next to the
     * strip.
     */
    protected View createSecondMenuView(Context context, ViewGroup container) {
        return null;
    }

    /**
     * The view filling the area not taken by the strip; it must not be null, as its id is set
     * right away.
     */
    protected abstract View createContentView(Context context, ViewGroup container);

    /**
     * Views put into the strip in array order, each sized as a square of default_button_size.
     */
    protected abstract View[] getButtons(Context context);

    /**
     * Builds the strip with its own RelativeLayout params, a divider between items where
     * supported, the close button, a weighted spacer and the subclass's buttons.
     */
    private LinearLayout createMenuView(Context context, int orientation, int alignment, boolean hasSecondMenu) {
        LayoutParams layoutParams = new LayoutParams(0, 0);
        // Example for the bottom edge without a second menu: width MATCH_PARENT and height
        // WRAP_CONTENT, so the strip spans the whole bottom row.
        layoutParams.width = orientation == LinearLayout.VERTICAL || hasSecondMenu ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        layoutParams.height = orientation == LinearLayout.VERTICAL ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        layoutParams.addRule(alignment);
        // A horizontal strip is also right-aligned, which keeps it at the right end when it only
        // wraps its width.
        if (orientation == LinearLayout.HORIZONTAL) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        Resources res = getResources();

        int buttonSize = res.getDimensionPixelSize(R.dimen.default_button_size);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);

        View[] buttons = getButtons(context);

        LinearLayout menu = new LinearLayout(context);
        // Dividers are set only from API level 11 on, where LinearLayout gained these methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            menu.setDividerDrawable(context.getResources().getDrawable(R.drawable.menu_item_divider));
            menu.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        }
        menu.setBackgroundColor(res.getColor(R.color.overlay_menu_background));

        // Kept in a field so onClick can tell it apart from other views; each new view build
        // replaces it.
        closeButton = new ImageView(context);
        closeButton.setImageResource(Utils.getThemeResourceId(context.getTheme(), R.attr.ic_menu_close));
        closeButton.setBackgroundResource(Utils.getThemeResourceId(context.getTheme(), R.attr.custom_menu_item_selector));
        closeButton.setOnClickListener(this);

        // The 1x1 view with weight 1 takes up all leftover room in the strip.
        View placeholder = new View(context);
        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(1, 1, 1);

        // Vertical strip: close button at the top, then the spacer, which pushes the subclass's
        // buttons to the bottom.
        if (orientation == LinearLayout.VERTICAL) {
                menu.addView(closeButton, buttonParams);
                menu.addView(placeholder, placeholderParams);
        }

        for (View button : buttons) {
            menu.addView(button, buttonParams);
        }

        // Horizontal strip: buttons first, then the spacer, so the close button ends up at the far
        // right.
        if (orientation == LinearLayout.HORIZONTAL) {
            menu.addView(placeholder, placeholderParams);
            menu.addView(closeButton, buttonParams);
        }

        menu.setOrientation(orientation);
        menu.setLayoutParams(layoutParams);
        return menu;
    }

    /**
     * Only the close button is handled here, by a back press on the activity; other clicks are
     * ignored unless a subclass overrides this.
     */
    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            getActivity().onBackPressed();
        }
    }
}
