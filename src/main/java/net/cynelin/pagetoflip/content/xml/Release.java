/*
 * Maps the release element's id and tracking attributes. getSize adds 16 to the byte length of
 * tracking only, so id never affects the estimate.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Root;

@Root (strict=false)
public class Release {

	@org.simpleframework.xml.Attribute(name="id", required = false)
	public String id = "";
	
	@org.simpleframework.xml.Attribute(name="tracking", required = false)
	public String tracking = "";
	
	public int getSize()
	{
		int size = 0;
		
		size += tracking.getBytes().length;
		size += 16;
		
		return size;
	}
}
