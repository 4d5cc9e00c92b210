/*
 * Maps one seite element: the original size and id attributes, image path elements, an optional
 * tab and the page's hotspots. getSize adds 48, the bytes of the four strings, the tab's estimate
 * only when a tab is present, and the hotspots' estimate.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root (name="seite", strict=false)
public class Page
{
	@org.simpleframework.xml.Attribute(required = false)
	public float org_width = 0;
	
	@org.simpleframework.xml.Attribute(required = false)
	public float org_height = 0;

	@org.simpleframework.xml.Attribute(required = false)
	public long id = 0;

	@Element(required = false)
	public String preview = "";
	
	@Element(required = false)
	public String quality = "";
	
	@Element(required = false)
	public String thumbnail = "";

	@Element(required = false)
	public String single_page = "";

	// Unlike the other nested objects it starts null and stays null when the element has no tab
	// child, so callers must check it before use.
	@Element(required = false)
	public Tab tab = null;

	@Element(name="hotspots", required = false)
	public Hotspots hotspots = new Hotspots();
	
	public int getSize()
	{
		int size = 0;
		
		size += 48 + preview.getBytes().length;
		size += quality.getBytes().length;
		size += thumbnail.getBytes().length;
		size += single_page.getBytes().length;
		
		// This check keeps a page without a tab from throwing a NullPointerException here.
		if(tab != null)
		{
			size += tab.getSize();
		}
		size += hotspots.getSize();
		
		return size;
	}
}
