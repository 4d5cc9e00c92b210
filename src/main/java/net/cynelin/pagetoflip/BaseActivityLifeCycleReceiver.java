/*
 * Base for receivers of activity lifecycle broadcasts. notifyChange sends ACTION_ACTIVITY_CHANGE
 * with EXTRA_METHOD set to one of the on-create, on-start or on-stop codes, and requires no
 * receiver permission.
 */
package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseActivityLifeCycleReceiver extends BroadcastReceiver {
    public static final String ACTION_ACTIVITY_CHANGE = "net.cynelin.pagetoflip.ACTION_ACTIVITY_CHANGE";
    public static final String EXTRA_METHOD = "net.cynelin.pagetoflip.EXTRA_METHOD";

    public static final int EXTRA_METHOD_ON_CREATE = 0;
    public static final int EXTRA_METHOD_ON_START = 1;
    public static final int EXTRA_METHOD_ON_STOP = 2;

    public static void notifyChange(Context context, int method) {
        Intent broadCastIntent = new Intent(ACTION_ACTIVITY_CHANGE);
        broadCastIntent.putExtra(EXTRA_METHOD, method);
        // Sent as an ordered broadcast, so receivers handle it one at a time in priority order.
        context.sendOrderedBroadcast(broadCastIntent, null);
    }
}
