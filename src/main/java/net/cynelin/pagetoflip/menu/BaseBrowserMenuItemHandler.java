/*
 * Defines the browser's five sections. createMenu adds their items, home first, each marked active
 * when its section is the fragment shown in the overlay; createFragment maps an item id to a new
 * fragment for the base class's handleOnClick and startFirstFragment. Home takes its id from
 * resources, the others use fixed ids.
 */
package net.cynelin.pagetoflip.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import net.cynelin.pagetoflip.BrowserFragment;
import net.cynelin.pagetoflip.ImprintFragment;
import net.cynelin.pagetoflip.MainMenuFragmentActivity;
import net.cynelin.pagetoflip.MyDocumentsFragment;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.bookmark.BookmarkFragment;
import net.cynelin.pagetoflip.layout.WebViewFragment;
import net.cynelin.pagetoflip.settings.SettingsFragment;

/**
 * The browser's sections: home (the top categories), my documents, bookmarks, settings and the
 * imprint.
 */
public class BaseBrowserMenuItemHandler extends AbstractBrowserMenuItemHandler {
    /**
     * Fixed ids for the other sections; a home id equal to one of them would shadow it, since
     * createFragment tests home first.
     */
    private static final int ID_MY_DOCUMENTS = 2;
    private static final int ID_BOOKMARKS = 3;
    private static final int ID_SETTINGS = 4;
    private static final int ID_IMPRINT = 5;

    public BaseBrowserMenuItemHandler(MainMenuFragmentActivity activity) {
        super(activity);
    }

    @Override
    public void createMenu(CustomMenuList menuItems) {
        addItem(menuItems, mHomeId, R.string.menu_home, R.layout.menu_icon_home);
        addItem(menuItems, ID_MY_DOCUMENTS, R.string.menu_my_documents, R.layout.menu_icon_my_documents);
        addItem(menuItems, ID_BOOKMARKS, R.string.menu_bookmarks, R.layout.menu_icon_bookmarks);
        addItem(menuItems, ID_SETTINGS, R.string.menu_settings, R.layout.menu_icon_settings);
        addItem(menuItems, ID_IMPRINT, R.string.menu_imprint, R.layout.menu_icon_imprint);
    }

    private void addItem(CustomMenuList menuItems, int id, int captionId, int iconLayoutId) {
        // isActive is read when the menu is built, so the flag shows the section that is current
        // at that moment.
        menuItems.add(new CustomMenuItem(id, mActivity.getString(captionId), iconLayoutId, isActive(id)));
    }

    @Override
    protected Fragment createFragment(int id) {
        // Home is checked before the switch because its id is not a constant and cannot be a case
        // label.
        if (id == mHomeId) {
            return Fragment.instantiate(mActivity, BrowserFragment.class.getName());
        }
        switch (id) {
            case ID_MY_DOCUMENTS:
                return Fragment.instantiate(mActivity, MyDocumentsFragment.class.getName());
            case ID_BOOKMARKS:
                return Fragment.instantiate(mActivity, BookmarkFragment.class.getName());
            case ID_SETTINGS:
                return Fragment.instantiate(mActivity, SettingsFragment.class.getName());
            case ID_IMPRINT:
                // The imprint URL goes under WebViewFragment.ARG_URL, the key WebViewFragment
                // reads its page from.
                Bundle args = new Bundle();
                args.putString(WebViewFragment.ARG_URL, mActivity.getString(R.string.imprint_url));
                return Fragment.instantiate(mActivity, ImprintFragment.class.getName(), args);
            default:
                // Unknown ids give null, which handleOnClick treats as nothing to open.
                return null;
        }
    }
}
