/*
 * Opens the hotspot's action URL in another app through a view intent when tapped, and supplies
 * the external-link icon suffix to the base class.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.List;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.content.xml.Hotspot;

/**
 * Handles the external hot spots, opens the alternate apps to view that page, e.g. browser
 */
public class ExternalLinkHotSpot extends BaseHotSpot {

    private static final String EXTERNAL_LAST_PATH_SEGMENT = "/style/images/external.png";

    public ExternalLinkHotSpot(Context context, Hotspot hotspot) {
        super(context, hotspot);
    }

    @Override
    protected String getLastPathSegments() {
        return EXTERNAL_LAST_PATH_SEGMENT;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mHotspot.action.url));
        ActivityProvider provider = (mActivityProvider != null) ? mActivityProvider.get() : null;
        FragmentActivity activity = (provider != null) ? provider.getActivity() : null;
        PackageManager packageManager = (activity != null) ? activity.getPackageManager() : null;
        List<ResolveInfo> list = (packageManager != null) ? packageManager.queryIntentActivities(intent, 0) : null;
        // The intent starts only when at least one activity resolves it. A cleared provider
        // reference, a missing activity or an empty result also makes the tap do nothing, so
        // startActivity is reached only when a handler exists.
        boolean isIntentSafe = ((list != null)) && (list.size() > 0);
        if (isIntentSafe) {
            activity.startActivity(intent);
        }
    }


}
