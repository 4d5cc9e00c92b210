/*
 * Stand-in for Crashlytics: once started through Fabric, logged exceptions are written to the log
 * and kept in loggedExceptions; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics extends Kit {
    public static final List<Throwable> loggedExceptions = new CopyOnWriteArrayList<>();

    private static boolean sStarted;

    @Override
    protected void onStart(Context context) {
        sStarted = true;
    }

    public static void logException(Throwable throwable) {
        if (sStarted) {
            Log.e("Crashlytics", "logged exception", throwable);
            loggedExceptions.add(throwable);
        }
    }
}
