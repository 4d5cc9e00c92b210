package net.cynelin.pagetoflip;

/**
 * Wraps an Object that is given by the application developer together with its page number and
 * bitmap provider listener.
 */
public class WrapperTag {

    public final int pageNumber;
    public final OnBitmapProviderListener listener;
    public final Object tag;

    /**
     * The three values are fixed at construction and cannot change afterwards.
     */
    public WrapperTag(int pageNumber, OnBitmapProviderListener listener, Object tag) {
        this.pageNumber = pageNumber;
        this.listener = listener;
        this.tag = tag;
    }
}
