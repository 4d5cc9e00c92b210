package net.cynelin.pagetoflip.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Run this off the main thread. The provider update blocks, and the listener is called on the same
 * thread afterwards.
 */
public class SubscriptionLogoutTask implements Runnable {

    private final String mAuthority;
    private final ContentResolver mContentResolver;
    private final OnLogoutListener mListener;

    public SubscriptionLogoutTask(Context aContext, OnLogoutListener aListener) {
        mContentResolver = aContext.getContentResolver();
        // The authority is the app's package name followed by ".documents".
        mAuthority = aContext.getPackageName() + ".documents";
        mListener = aListener;
    }

    @Override
    public void run() {
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(mAuthority)
                .appendPath("documents")
                .build();
        String whereClause = "access_way is not 1";
        ContentValues values = new ContentValues();
        // Clears the stored password of every row matching the where clause. The listener runs
        // afterwards even if no row changed.
        values.putNull("password");
        mContentResolver.update(uri, values, whereClause, null);
        mListener.onLogout();

    }

    public interface OnLogoutListener {
        void onLogout();
    }
}
