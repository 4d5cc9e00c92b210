/*
 * Settings module with one checkbox row that toggles a tracking flag kept in default
 * SharedPreferences under TRACKING_ENABLED. The constructor builds the row from the stored value,
 * and createViews hands it to the listener. Each click flips the view's selected state and writes
 * the new value.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;

public class TrackingSettings extends SettingsModule implements View.OnClickListener {

    /**
     * Public preference key; this class treats an absent value as true.
     */
    public static final String TRACKING_ENABLED = "TRACKING_ENABLED";

    private final TableRow[] mRows;
    /**
     * Initialized after the super constructor sets mContext, and still before the constructor body
     * runs initView, which reads it.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

    public TrackingSettings(Context aContext, ViewGroup aParent, FragmentStarter aFragmentStarter, ActivityProvider anActivityProvider) {
        super(aContext, aParent, aFragmentStarter, anActivityProvider);
        mRows = new TableRow[] { initView(aContext, aParent) };

    }

    private TableRow initView(Context aContext, ViewGroup aParent) {

        TableRow root = (TableRow) LayoutInflater.from(aContext).inflate(R.layout.settings_checkbox, aParent, false);
        ImageView icon = (ImageView) root.findViewById(R.id.icon);
        icon.setImageResource(Utils.getThemeResourceId(mContext.getTheme(), R.attr.ic_settings_tracking));
        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(R.string.settings_tracking);
        ImageView checkBox = (ImageView)root.findViewById(R.id.checkbox);
        // An unset preference shows as selected, so tracking is on by default.
        checkBox.setSelected(mPrefs.getBoolean(TRACKING_ENABLED, true));
        checkBox.setOnClickListener(this);

        return root;

    }

    @Override
    public void createViews(OnRowsCreateListener aListener) {
        aListener.onRowsCreated(mRows);
    }

    @Override
    public void onClick(View aClick) {
        // The new value is the inverse of the current selected state: clicking a selected checkbox
        // writes false and leaves it unselected. The preference is written with apply() before the
        // view changes.
        boolean enabled = !aClick.isSelected();

        SharedPreferences.Editor editor = mPrefs.edit();
        if (enabled) {
            editor.putBoolean(TRACKING_ENABLED, true);
        } else {
            editor.putBoolean(TRACKING_ENABLED, false);
        }
        editor.apply();
        aClick.setSelected(enabled);

    }

}
