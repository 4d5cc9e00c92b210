package net.cynelin.pagetoflip.menu;

/**
 * One menu entry: its id, caption, icon layout, badge counter and weight in the menu. An item
 * without an icon layout (-1) is a spacer.
 */
public class CustomMenuItem {
    private int mId;
    private String mCaption;
    private String mContentDescription;
    private int mImageResourceId = -1;
    private int mCounter;
    private boolean mActive;
    private boolean mClickable = true;
    private float mLayoutWeight;

    /**
     * Leaves id 0, no caption and no icon (-1).
     */
    public CustomMenuItem() {
    }

    public CustomMenuItem(int id, String caption, int imageResourceId, boolean active) {
        mId = id;
        mCaption = caption;
        // The content description always equals the caption; this class gives no other way to set
        // it.
        mContentDescription = caption;
        mImageResourceId = imageResourceId;
        mActive = active;
    }

    public int getId() {
        return mId;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    /**
     * A layout resource inflated as the icon, or -1 for none.
     */
    public int getImageResourceId() {
        return mImageResourceId;
    }

    public int getCounter() {
        return mCounter;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public float getLayoutWeight() {
        return mLayoutWeight;
    }

    public void setLayoutWeight(float layoutWeight) {
        mLayoutWeight = layoutWeight;
    }
}
