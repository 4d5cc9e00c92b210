/*
 * Opens a category by creating a BrowserFragment for the category's id and passing it to the given
 * starter with the back-stack flag set to true.
 */
package net.cynelin.pagetoflip;

import android.content.Context;

import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;
import net.cynelin.pagetoflip.content.Category;

public class BaseCategoryStyleHandler {
    public static void onStartCategory(Context context, Category category, FragmentStarter fragmentStarter) {
        BrowserFragment browserFragment = (BrowserFragment) BrowserFragment.instantiate(context, BrowserFragment.class.getName());
        browserFragment.setCategoryId(category.getId());
        fragmentStarter.startFragment(browserFragment, true);
    }
}
