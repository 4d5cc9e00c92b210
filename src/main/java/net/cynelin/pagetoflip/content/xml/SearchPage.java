/*
 * Maps a page element with an integer id attribute and text content. getSize adds 16 to the byte
 * length of the text, for example 16 + 5 for a five-byte text.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Text;

@Element(name="page")
public class SearchPage { 
	
	@org.simpleframework.xml.Attribute(required = false)
	public int id = 0;
	
	@Text(required = false)
	public String value = "";
	
	public int getSize()
	{
		int size = 0;
		
		size += 16 + value.getBytes().length;
		
		return size;
	}
}
