/*
 * Maps a point element with x and y float attributes, both 0 when absent. getSize returns a
 * constant 16 whatever the values are.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Root;

/**
 *  <point x="10.6" y="298.1">
 */
@Root (name="point",strict=false)
public class Point
{	
	@org.simpleframework.xml.Attribute(name = "x", required = false)
	public float x;

	@org.simpleframework.xml.Attribute(name = "y", required = false)
	public float y;
	
	public int getSize()
	{
		return 16;
	}
}
