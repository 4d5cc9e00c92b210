/*
 * Stand-in for Fabric, the crash-reporting host: it starts the given kits.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Starts kits here on every call, unlike Fabric, which initializes only once.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
