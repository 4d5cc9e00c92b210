package net.cynelin.pagecurl;

/**
 * Reports the next page together with the maximum.
 */
public interface OnPageChangedListener {
    void onPageChanged(int next, int max);
}
