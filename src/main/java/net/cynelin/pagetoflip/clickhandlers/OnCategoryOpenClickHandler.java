/*
 * Opens a category by calling a static method that is chosen at runtime. The class name is read
 * from a string resource, and its onStartCategory(Context, Category, FragmentStarter) method is
 * looked up once in the constructor. Each click invokes that method and then sets the analytics
 * tracker's screen name to the category title.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.content.Category;

/**
 * ClickHandler to open a category.
 */
public class OnCategoryOpenClickHandler implements View.OnClickListener {

    private final Context mContext;
    private final FragmentStarter mFragmentStarter;
    private final ActivityProvider mActivityProvider;
    /** The category this handler will open. */
    private final Category mCategory;

    private Method mMethod;

    public OnCategoryOpenClickHandler(
            final Context context,
            final FragmentStarter fragmentStarter,
            final Category category,
            final ActivityProvider activityProvider
    ) {
        mActivityProvider = activityProvider;
        try {
            // If the class or method is not found, the exception is printed and mMethod stays
            // null.
            mMethod = Class.forName(context.getString(R.string.category_style_handler))
                    .getDeclaredMethod("onStartCategory",
                            Context.class,
                            Category.class,
                            FragmentStarter.class);
        } catch(Exception e) {
            e.printStackTrace();
        }
        mContext = context;
        mCategory = category;
        mFragmentStarter = fragmentStarter;
    }
    @Override
    public void onClick(View v) {
        try {
            // The null receiver means onStartCategory must be static. Any failure here, including
            // a null mMethod or a null activity, is caught below, and the screen name is set only
            // when the invoke returns normally.
            mMethod.invoke(null, mContext, mCategory, mFragmentStarter);
            ((Application) mActivityProvider.getActivity().getApplication())
                    .getTracker().setScreenName("Category: " + mCategory.getTitle());

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
