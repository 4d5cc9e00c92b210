package net.cynelin.pagecurl;

/**
 * Reports the numbers of the left and right page on screen.
 */
public interface OnPageChangedListener {
    void onPageChanged(int left, int right);
}
