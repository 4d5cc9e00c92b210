/*
 * Base type for one group of settings rows, created by class name so the settings screen can be
 * set up from resources. createRowsForName loads the named class, calls its four-argument
 * constructor with the shared context, parent and callbacks, then immediately calls createViews so
 * the module can report its rows to the listener. onDestroy is an empty hook that subclasses can
 * override for cleanup when the fragment's view goes away.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TableRow;

import java.lang.reflect.Constructor;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;

public abstract class SettingsModule {
    protected final Context mContext;
    protected final ViewGroup mParent;
    protected final FragmentStarter mFragmentStarter;
    protected final ActivityProvider mActivityProvider;

    public SettingsModule(Context aContext, ViewGroup aParent, FragmentStarter aFragmentStarter, ActivityProvider anActivityProvider) {
        mContext = aContext;
        mParent = aParent;
        mFragmentStarter = aFragmentStarter;
        mActivityProvider = anActivityProvider;
    }


    public abstract void createViews(OnRowsCreateListener aListener);

    protected void onDestroy(){

    }

    public static SettingsModule createRowsForName(Context aContext, String aClassName, ViewGroup aParent, OnRowsCreateListener aListener, FragmentStarter aFragmentStarter, ActivityProvider anActivityProvider) {
        SettingsModule module = null;
        try {
            // Instantiates the module class by its fully qualified name
            @SuppressWarnings("unchecked")
            Class<SettingsModule> moduleClazz = (Class<SettingsModule>) Class.forName(aClassName);
            // Only a constructor with exactly this parameter list is looked up; a subclass without
            // it makes this throw NoSuchMethodException, which the catch below turns into a null
            // result.
            Constructor<SettingsModule> constructor = moduleClazz.getDeclaredConstructor(Context.class, ViewGroup.class, FragmentStarter.class, ActivityProvider.class);
            module = constructor.newInstance(aContext, aParent, aFragmentStarter, anActivityProvider);
            module.createViews(aListener);
        } catch (Exception e) {
            e.printStackTrace();
            module = null;
        }
        return module;
    }

    public interface OnRowsCreateListener{
        void onRowsCreated(final TableRow[] aRows);
    }

}
