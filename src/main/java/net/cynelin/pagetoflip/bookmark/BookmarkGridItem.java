package net.cynelin.pagetoflip.bookmark;

import android.support.annotation.Nullable;

/**
 * Class to describe the bookmark grid item.
 */
public class BookmarkGridItem {

    /**
     * Position of the first item in the section.
     */
    public final int sectionFirstPosition;

    /**
     * If true/false this item is a header/content item.
     */
    public final boolean isHeader;

    /**
     * Bookmark if this is a content item, null otherwise.
     */
    @Nullable
    public final Bookmark bookmark;

    /**
     * Text if this is a header item, null otherwise.
     */
    @Nullable
    public final String text;

    /**
     * Constructor that initializes a BookmarkGridItem.
     *
     * @param sectionFirstPosition Position of the first item in the section.
     * @param isHeader             True if this is a header item.
     * @param bookmark             Bookmark if this is a content item.
     * @param text                 Text if this is a header item.
     */
    public BookmarkGridItem(int sectionFirstPosition, boolean isHeader, Bookmark bookmark, String text) {
        // Nothing is checked here. A header should carry text and a null bookmark, and a content
        // item the reverse. All items of one section share sectionFirstPosition.
        this.sectionFirstPosition = sectionFirstPosition;
        this.isHeader = isHeader;
        this.bookmark = bookmark;
        this.text = text;
    }
}
