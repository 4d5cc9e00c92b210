/*
 * A list type for Item objects; ItemLoader delivers its results as one.
 */
package net.cynelin.pagetoflip.content;

import java.util.ArrayList;

public class ItemList extends ArrayList<Item> {
}
