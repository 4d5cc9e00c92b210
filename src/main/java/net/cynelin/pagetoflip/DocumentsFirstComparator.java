/*
 * Orders Documents before other Items, then by ascending sort key. A Document side weighs 10 and
 * the key comparison only 1, so a Document against a non-Document gives -10 plus at most 1 either
 * way, which is always negative.
 */
package net.cynelin.pagetoflip;

import java.util.Comparator;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;

public class DocumentsFirstComparator implements Comparator<Item> {
    @Override
    public int compare(Item lhs, Item rhs) {
        int returnValue = 0;

        if (lhs instanceof Document) {
            returnValue -= 10;
        }

        if (rhs instanceof Document) {
            returnValue += 10;
        }

        if (lhs.getSortKey() < rhs.getSortKey()) {
            returnValue--;
        }

        if (lhs.getSortKey() > rhs.getSortKey()) {
            returnValue++;
        }

        return returnValue;
    }
}
