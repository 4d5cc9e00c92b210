/*
 * Builds the settings screen from a string-array resource of module class names. Each name is
 * instantiated through SettingsModule.createRowsForName, which hands its rows back to this
 * fragment as the OnRowsCreateListener. Rows are appended to the content LinearLayout on the UI
 * thread, with a divider after each module's group, so screen order follows array order. The
 * fragment also serves every module as its FragmentStarter and ActivityProvider, and calls
 * onDestroy on each stored module when its view is destroyed.
 */
package net.cynelin.pagetoflip.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.BaseFragment;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;

public class SettingsFragment extends BaseFragment implements SettingsModule.OnRowsCreateListener, FragmentStarter, ActivityProvider {

    private Context mContext;
    private ArrayList<SettingsModule> mModules;
    private LinearLayout mContentView;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        mContext = getActivity();
        View root = aInflater.inflate(getResourceLayout(), aContainer, false);
        mContentView = (LinearLayout) root.findViewById(R.id.content);
        // Subclasses can swap the array and layout through getResourceArray and getResourceLayout;
        // each entry is loaded as a fully qualified SettingsModule subclass name.
        String[] moduleClassNames = mContext.getResources().getStringArray(getResourceArray());
        mModules = new ArrayList<>();
        // Leading divider; addViews adds one after each module's rows, so every group is framed
        // above and below.
        mContentView.addView(Divider.createDivider(mContext, 25));
        for (String moduleClassName : moduleClassNames) {
            mModules.add(SettingsModule.createRowsForName(mContext, moduleClassName, mContentView, this, this, this));
        }
        return root;
    }

    private void addViews(View[] aRows) {
        if (aRows != null) {
            for (View view : aRows) {
                mContentView.addView(view);
            }
            mContentView.addView(Divider.createDivider(mContext, 25));
        }
    }


    @Override
    public void onRowsCreated(final TableRow[] aRows) {
        Activity activity = getActivity();
        // If the fragment is detached, getActivity returns null and the rows are dropped rather
        // than added.
        if(activity!=null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    addViews(aRows);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (SettingsModule module : mModules) {
            module.onDestroy();
        }
    }


    protected int getResourceArray() {
        return R.array.settings_modules;
    }

    protected int getResourceLayout() {
        return R.layout.settings;
    }


}
