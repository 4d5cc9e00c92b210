/*
 * Holds the inline point children of a points element. getSize adds 16 per point to 12, so three
 * points give 12 + 48 = 60.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "points", strict = false)
public class Points
{

	@ElementList(inline = true, name = "point", required = false)
	public ArrayList<Point> points = new ArrayList<Point>();

	public int getSize()
	{
		int size = 0;

		size += 12;
		for(Point point : points)
		{
			size += point.getSize();
		}

		return size;
	}
}
