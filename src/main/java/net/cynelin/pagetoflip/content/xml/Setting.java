/*
 * Wraps the required settings element and reads two effects from it by name. isMergeEnabled is
 * true only when the createPDFFromSelected effect exists with showEffect "on". getTableOfContents
 * turns the one-based page of the showTOC effect into a zero-based index.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "setting", strict=false)
public class Setting {

	@Element
	public Settings settings = new Settings();

	
	Effect getEffect(String name)
	{
		return settings==null?null:settings.getEffect(name);
	}

	public boolean isMergeEnabled()
	{
		Effect e = getEffect("createPDFFromSelected");
		return e==null?false:e.showEffect.equals("on");
	}

	public int getTableOfContents()
	{
		Effect e = getEffect("showTOC");
		// A missing or switched-off effect also returns 0, the same value as a table of contents
		// on page 1; page 5 returns 4.
		if(e==null || !e.showEffect.equals("on"))
		{
			return 0;
		}
		else
		{
			return e.page - 1;
		}
	}
	
	public int getSize()
	{
		int size = 0;
		
		size += 12 + settings.getSize();
		
		return size;
	}
}
