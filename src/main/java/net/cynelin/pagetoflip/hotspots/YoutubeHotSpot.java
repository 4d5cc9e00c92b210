/*
 * Handles a tap on a YouTube hotspot. onClick picks the way. For the inline videotyp it shows an
 * IFrameDialogFragment over the hotspot's own area, which getRectIn computes. Otherwise it starts
 * an activity that handles a view intent for the link. Only when none exists does it show the same
 * dialog sized to the whole content view. In both dialog cases getEmbedUrl first rewrites watch
 * links into embedded player links.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.content.xml.Hotspot;

/**
 * Hotspot for a YouTube video. Inline videos play in the embedded player over the hotspot area;
 * others open in the YouTube app or a browser, or full size in the embedded player when no app
 * takes the link.
 */
public class YoutubeHotSpot extends BaseHotSpot {
    public static final String HOT_SPOT_YOUTUBE_DIALOG_KEY = "HOT_SPOT_YOUTUBE_DIALOG_KEY";

    private static final String VIDEO_LAST_PATH_SEGMENT = "/style/images/video.png";
    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    public YoutubeHotSpot(Context context, Hotspot hotspot) {
        super(context, hotspot);
    }

    @Override
    protected String getLastPathSegments() {
        return VIDEO_LAST_PATH_SEGMENT;
    }

    @Override
    public void onClick(View v) {
        ActivityProvider provider = mActivityProvider != null ? mActivityProvider.get() : null;
        FragmentActivity activity = provider != null ? provider.getActivity() : null;
        String url = mHotspot.action.url;
        // Without an activity there is no fragment manager or package manager to use, and an empty
        // link has nothing to play, so the tap is ignored.
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (POSITION_INLINE.equals(mHotspot.action.videotyp)) {
            showPlayer(activity, getEmbedUrl(url), getRectIn(content));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list != null && list.size() > 0) {
            activity.startActivity(intent);
        } else {
            // When the content view is missing, the rect stays at zero size.
            Rect rect = new Rect();
            if (content != null) {
                rect.set(0, 0, content.getWidth(), content.getHeight());
            }
            showPlayer(activity, getEmbedUrl(url), rect);
        }
    }

    /**
     * This hotspot's area relative to the given view, as IFrameDialogFragment places its dialog.
     */
    private Rect getRectIn(View content) {
        int[] spot = new int[2];
        getLocationOnScreen(spot);
        int[] origin = new int[2];
        if (content != null) {
            content.getLocationOnScreen(origin);
        }
        // Subtracting the content view's screen position turns screen coordinates into coordinates
        // inside it. For example, a hotspot at screen (100, 300) under content at (0, 80) gives
        // left 100, top 220. A null content leaves the origin at (0, 0), so plain screen
        // coordinates are used.
        int left = spot[0] - origin[0];
        int top = spot[1] - origin[1];
        return new Rect(left, top, left + getWidth(), top + getHeight());
    }

    private void showPlayer(FragmentActivity activity, String url, Rect rect) {
        Bundle args = new Bundle();
        args.putString(HOT_SPOT_URL_KEY, url);
        args.putParcelable(HOT_SPOT_TARGET_RECT_KEY, rect);
        IFrameDialogFragment dialog = (IFrameDialogFragment) Fragment.instantiate(getContext(),
                IFrameDialogFragment.class.getName(), args);
        dialog.show(activity.getSupportFragmentManager(), HOT_SPOT_YOUTUBE_DIALOG_KEY);
    }

    /**
     * Turns a watch link (youtube.com/watch?v=ID, youtu.be/ID) into the embedded player's URL;
     * other links are kept as they are.
     */
    private String getEmbedUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost() != null ? uri.getHost() : "";
        String id = null;
        // For youtu.be/abc the id is the last path segment abc; for youtube.com/watch?v=abc it is
        // the v parameter. Opaque URIs are skipped because getQueryParameter throws on them.
        if (host.endsWith("youtu.be")) {
            id = uri.getLastPathSegment();
        } else if (host.endsWith("youtube.com") && uri.isHierarchical()) {
            id = uri.getQueryParameter("v");
        }
        if (TextUtils.isEmpty(id)) {
            return url;
        }
        String embedUrl = EMBED_URL + id;
        if ("true".equals(mHotspot.action.autoplay)) {
            embedUrl += "?autoplay=1";
        }
        return embedUrl;
    }
}
