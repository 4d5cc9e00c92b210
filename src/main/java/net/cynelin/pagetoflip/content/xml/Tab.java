/*
 * Maps a tab element's text, text color and tab color. pageId is not bound to XML and stays 0
 * after parsing. getSize adds 28 to the byte lengths of the three strings.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root (name="tab", strict=false)
public class Tab
{
	public long pageId;

	@Element(required = false)
	public String tabtext = "";
	
	@Element(required = false)
	public String tabtextcolor = "";

	@Element(required = false)
	public String tabcolor = "";

	public int getSize()
	{
		int size = 0;
		
		size += 28 + tabtext.getBytes().length;
		size += tabtextcolor.getBytes().length;
		size += tabcolor.getBytes().length;
		
		return size;
	}
	
}
