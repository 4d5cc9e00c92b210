package net.cynelin.pagecurl;

/**
 * Single callback that MultiProgressbar calls on every removeProgress call, found or not.
 */
public interface OnProgressFinishedListener {

    void onProgressFinished();
}
