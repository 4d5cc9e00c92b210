/*
 * Builds an empty table row that serves as spacing between settings rows, with its minimum height
 * given in dp and converted to pixels.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.widget.TableRow;

import net.cynelin.pagetoflip.Utils;

public class Divider {

    public static TableRow createDivider(Context context, int dpHeight) {
        TableRow tableRow = new TableRow(context);
        int pxHeight = Utils.dipToPx(context, dpHeight);
        tableRow.setMinimumHeight(pxHeight);
        return tableRow;
    }

}
