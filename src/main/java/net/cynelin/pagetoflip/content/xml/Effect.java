/*
 * Maps an effect element with name and showEffect attributes and a page number element. It
 * implements Simple XML's Entry through getName, and Settings uses that name to look effects up.
 * getSize counts 16 plus the bytes of the two strings and ignores page.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

@Root(name = "effect", strict=false)
public class Effect implements Entry
{
	@org.simpleframework.xml.Attribute(required = false)
	String name = "";
	
	@Element(required = false)
	int page;
	
	@org.simpleframework.xml.Attribute(required = false)
	String showEffect = "";
	
	@Override
	public String getName()
	{
		return name;
	}
	
	public int getSize()
	{
		int size = 0;
		
		size += 16 + name.getBytes().length;
		size += showEffect.getBytes().length;
		
		
		return size;
	}
}
