package net.cynelin.pagetoflip.menu;

import java.util.ArrayList;

/**
 * The items of a menu, in the order they are shown.
 */
public class CustomMenuList extends ArrayList<CustomMenuItem> {
}
