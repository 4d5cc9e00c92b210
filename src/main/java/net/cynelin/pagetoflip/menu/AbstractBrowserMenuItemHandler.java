package net.cynelin.pagetoflip.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import net.cynelin.pagetoflip.MainMenuFragmentActivity;
import net.cynelin.pagetoflip.R;

/**
 * Builds the browser's menu and starts its sections. Each section is a fragment in R.id.overlay
 * whose tag is its menu item id; the home section is the base, every other section goes on the
 * back stack above it. The handler class is named in R.string.browser_menu_item_handler and needs a
 * constructor taking the activity.
 */
public abstract class AbstractBrowserMenuItemHandler {
    protected final MainMenuFragmentActivity mActivity;
    protected final int mHomeId;

    protected AbstractBrowserMenuItemHandler(MainMenuFragmentActivity activity) {
        mActivity = activity;
        // Menu item id of the home section, from the id_home resource.
        mHomeId = activity.getResources().getInteger(R.integer.id_home);
    }

    public static AbstractBrowserMenuItemHandler createBrowserMenuItemHandler(MainMenuFragmentActivity activity) throws Exception {
        String className = activity.getString(R.string.browser_menu_item_handler);
        // getConstructor finds only a public constructor; a missing class or constructor throws to
        // the caller.
        return (AbstractBrowserMenuItemHandler) Class.forName(className)
                .getConstructor(MainMenuFragmentActivity.class).newInstance(activity);
    }

    /**
     * Adds the menu's items to the list.
     */
    public abstract void createMenu(CustomMenuList menuItems);

    /**
     * Returns a new fragment for the section with the given menu item id, or null for none.
     */
    protected abstract Fragment createFragment(int id);

    public boolean isSelected(CustomMenuItem item) {
        return isActive(item.getId());
    }

    /**
     * True when the section with this id is the one shown in R.id.overlay.
     */
    protected boolean isActive(int id) {
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.overlay);
        // Tags hold the id as a string, as set in handleOnClick and startFirstFragment.
        return fragment != null && String.valueOf(id).equals(fragment.getTag());
    }

    /**
     * Goes back to the home section, then opens the chosen one above it.
     */
    public void handleOnClick(int id) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Pops the whole back stack at once, so at most one section lies above home.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (id == mHomeId) {
            // Home already shown as the base is left as it is.
            if (!isActive(mHomeId)) {
                startFirstFragment();
            }
            return;
        }
        Fragment fragment = createFragment(id);
        if (fragment != null) {
            // Allowing state loss, a click after the state was saved does not throw, but the
            // change may be lost on restore.
            fm.beginTransaction()
                    .replace(R.id.overlay, fragment, String.valueOf(id))
                    .addToBackStack("OVERLAY")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Shows the home section as the base of R.id.overlay, at once.
     */
    public void startFirstFragment() {
        // Not on the back stack, so back from home leaves the screen; createFragment has to return
        // a fragment for mHomeId here.
        mActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.overlay, createFragment(mHomeId), String.valueOf(mHomeId))
                .commitNowAllowingStateLoss();
    }
}
