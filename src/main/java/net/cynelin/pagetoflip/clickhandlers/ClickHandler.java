/*
 * A click listener that also exposes its action as run(), which can be called without a View.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.view.View;

public interface ClickHandler extends View.OnClickListener {
    void run();
}
