/*
 * Shows one checkbox row that turns the push setting on or off. The checkbox's starting state
 * comes from PageToFlip.isPushEnabled, and each tap calls setPushEnabled or setPushDisabled before
 * flipping the checkbox to match.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.Utils;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;

public class PushSettings extends SettingsModule implements View.OnClickListener {

    private TableRow[] mRows;

    public PushSettings(Context context, ViewGroup parent, FragmentStarter fs, ActivityProvider ap) {
        super(context, parent, fs, ap);
        mRows = new TableRow[1];
        mRows[0] = initView(context, parent);
    }

    private TableRow initView(Context context, ViewGroup parent) {
        TableRow row = (TableRow) LayoutInflater.from(context).inflate(R.layout.settings_checkbox, parent, false);

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageResource(Utils.getThemeResourceId(mContext.getTheme(), R.attr.ic_settings_push));

        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(R.string.settings_push);

        ImageView checkBox = (ImageView) row.findViewById(R.id.checkbox);
        // Reflects the push state when the row is built; after that only taps on this checkbox
        // change it.
        checkBox.setSelected(PageToFlip.isPushEnabled());

        checkBox.setOnClickListener(this);

        return row;
    }

    @Override
    public void createViews(OnRowsCreateListener listener) {
        listener.onRowsCreated(mRows);
    }

    @Override
    public void onClick(View v) {
        final boolean enabled;
        // An unselected checkbox means this tap turns push on, and a selected one means it turns
        // push off.
        if (!v.isSelected()) {
            enabled = true;
        } else {
            enabled = false;
        }

        if (enabled) {
            PageToFlip.setPushEnabled(mContext);
        } else {
            PageToFlip.setPushDisabled(mContext);
        }

        // The checkbox is flipped after the call, so it shows the last tap rather than a fresh
        // read of isPushEnabled.
        v.setSelected(enabled);
    }
}
