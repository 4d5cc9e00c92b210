package net.cynelin.pagecurl;

/**
 * Argument-free navigation callbacks, one taking a long id, and a setter registering an
 * OnPageChangedListener.
 */
public interface OnPageChangeClickListener {
    public void onLeftClick();
    public void onRightClick();
    public void onLastClick();
    public void onFirstClick();
    public void onPageIdClicked(long id);

    void setOnPageChangedListener(OnPageChangedListener onPageChangedListener);
}
