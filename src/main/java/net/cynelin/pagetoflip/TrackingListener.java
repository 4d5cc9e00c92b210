package net.cynelin.pagetoflip;

import android.os.Parcelable;

/**
 * Use this interface to get information about whats on the current page in monitoring software like Google Analytics.<br/><br/>
 * Since <code>TrackingListener</code> extends <code>Parcelable</code> the instance must hold the entire data which is
 * needed to find the responsible tracker.
 */
public interface TrackingListener extends Parcelable {

    public static final String KEY = "TrackingListener";

    /**
     * the given page numbers on the current page are visible
     * @param pages
     */
    public void onPageNumbers(int... pages);

    /**
     * someone clicks on a hotspot on the current page
     * @param page
     * @param id
     * @param href
     */
    public void onHotspotClicked(int page, long id, String href);
}
