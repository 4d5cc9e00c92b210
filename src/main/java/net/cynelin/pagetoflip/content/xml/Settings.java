/*
 * Holds the inline effect children and returns the first one whose name equals the requested name.
 * It returns null when the list is null, empty or has no match. getSize adds 12 to each effect's
 * estimate.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "settings", strict=false)
public class Settings {

	@ElementList(inline = true, required = false)
	ArrayList<Effect> effects = new ArrayList<Effect>();

	public Effect getEffect(String name)
	{
		if(effects==null || effects.size()==0)
		{
			return null;
		}
		
		for(Effect effect : effects)
		{
			// Duplicate names are allowed, and only the first match in list order is returned.
			if(effect.getName().equals(name))
			{
				return effect;
			}
		}
		
		return null;
	}
	
	public int getSize()
	{
		int size = 0;
		
		size += 12;
		for(Effect effect : effects)
		{
			size += effect.getSize();
		}
		
		return size;
	}
}
