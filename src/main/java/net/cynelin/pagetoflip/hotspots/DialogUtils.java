/*
 * Places a dialog window over a target rectangle given in view coordinates, shifting it by the
 * view's window location and the visible frame's top.
 */
package net.cynelin.pagetoflip.hotspots;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.WindowManager;

public class DialogUtils {
    public static void positionDialog(Dialog dialog, Rect targetRect, Rect localVisibleRect, int[] windowLocation) {
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        int statusBarHeight = localVisibleRect.top;
        wmlp.x = targetRect.left + windowLocation[0];
        wmlp.y = targetRect.top + windowLocation[1] - statusBarHeight;
        // An empty target only moves the dialog and keeps its own size.
        if (targetRect.width() > 0 && targetRect.height() > 0) {
            wmlp.width = targetRect.width();
            wmlp.height = targetRect.height();
        }
        dialog.getWindow().setAttributes(wmlp);
    }
}
