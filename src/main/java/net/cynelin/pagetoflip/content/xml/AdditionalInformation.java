/*
 * Holds the points list of a hotspot's additionalInformation element. getSize adds a fixed 12 to
 * the points' estimate, so an empty list gives 12 + 12 = 24.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "additionalInformation", strict=false)
public class AdditionalInformation {

	@Element(name="points", required = false)
	public Points points = new Points();
	
	public int getSize()
	{
		int size = 0;
		
		size += 12;
		size += points.getSize();
		
		return size;
	}
}
