/*
 * Stand-in for the licence entry of the Radaee PDF SDK (a licensed renderer, not served). There is
 * no licence for it here, so activation always fails and the app falls back to MuPDF.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {

    private Global() {
    }

    /**
     * Activates the renderer for the app; returns whether a valid licence was found.
     */
    public static boolean Init(Activity activity) {
        return false;
    }
}
