package net.cynelin.pagetoflip;

/**
 * One entry of the sort order drop down: the title the user sees and the provider column it sorts
 * by.
 */
public class MyDocumentsSortOrderItem {

    /**
     * Display text only; toString returns it so an ArrayAdapter can show the item as it is.
     */
    private final String mTitle;

    /**
     * Column name used in the ORDER BY, e.g. "title" or "filesize".
     */
    public final String key;

    public MyDocumentsSortOrderItem(String title, String key) {
        mTitle = title;
        this.key = key;
    }

    /**
     * The adapter shows the title.
     */
    @Override
    public String toString() {
        return mTitle;
    }
}
