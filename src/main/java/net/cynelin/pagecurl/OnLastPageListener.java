package net.cynelin.pagecurl;

/**
 * Interface with two argument-free callbacks, onLastPage and otherPage.
 */
public interface OnLastPageListener {
    public void onLastPage();
    public void otherPage();
}
