/*
 * Holds a page's inline hotspot children. getSize adds 12 to each hotspot's estimate, so an empty
 * list gives 12 and one default hotspot gives 12 + 124 = 136.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root (name="hotspots", strict=false)
public class Hotspots
{	
	@ElementList(inline = true, name = "hotspot", required = false)
	public ArrayList<Hotspot> hotspot = new ArrayList<Hotspot>(); 
	
	public int getSize()
	{
		int size = 0;
		
		size += 12;
		for(Hotspot h : hotspot)
		{
			size += h.getSize();
		}
		
		return size;
	}
}
