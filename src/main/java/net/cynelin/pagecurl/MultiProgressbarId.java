/*
 * Value key pairing a page number with a rect; equals and hashCode compare both, so list lookups
 * match by content.
 */
package net.cynelin.pagecurl;

import android.graphics.Rect;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MultiProgressbarId {
    public final int pageNumber;
    public final Rect rect;

    public MultiProgressbarId(int pageNumber, Rect rect) {
        this.pageNumber = pageNumber;
        this.rect = rect;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof MultiProgressbarId))
            return false;
        MultiProgressbarId other = (MultiProgressbarId)o;
        // ObjectUtils.equals counts two null rects as equal.
        return pageNumber== other.pageNumber && ObjectUtils.equals(rect, other.rect);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal ids hash alike.
        return new HashCodeBuilder().append(pageNumber).append(rect).toHashCode();
    }
}
