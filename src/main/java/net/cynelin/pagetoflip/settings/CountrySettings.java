/*
 * Supplies a single settings row that opens the country chooser as an overlay when tapped. The row
 * is inflated once in the constructor and handed unchanged to each caller of createViews. Each tap
 * builds a fresh chooser fragment and swaps it into the overlay container through the activity's
 * fragment manager.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.BaseFragment;
import net.cynelin.pagetoflip.CountryChooserFragment;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;

public class CountrySettings extends SettingsModule implements View.OnClickListener {
    private final TableRow[] mRows;

    public CountrySettings(Context context, ViewGroup parent, FragmentStarter fs, ActivityProvider ap) {
        super(context, parent, fs, ap);
        mRows = new TableRow[1];
        mRows[0] = initView(context, parent);
    }

    @Override
    public void createViews(OnRowsCreateListener listener) {
        listener.onRowsCreated(mRows);
    }

    private TableRow initView(Context context, ViewGroup parent) {
        // Reuses the checkbox row layout but sets only its title and click listener; the icon and
        // checkbox in it are left untouched here.
        TableRow row = (TableRow) LayoutInflater.from(context).inflate(R.layout.settings_checkbox, parent, false);
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(R.string.settings_content_selection);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View view) {
        BaseFragment fragment = (CountryChooserFragment) CountryChooserFragment.instantiate(mContext, CountryChooserFragment.class.getName());
        FragmentActivity activity = mActivityProvider.getActivity();
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out any fragment already in the overlay container, and the "OVERLAY"
        // back-stack entry lets the back key undo it.
        ft.replace(R.id.hideAllOverlay, fragment);
        ft.addToBackStack("OVERLAY");
        // Allowing state loss lets the commit go through even after the activity has saved its
        // state, at the cost of that transaction possibly not being restored.
        ft.commitAllowingStateLoss();
    }
}
