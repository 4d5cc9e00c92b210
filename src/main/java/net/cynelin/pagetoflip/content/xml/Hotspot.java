/*
 * Maps one hotspot of a page: an integer position and size, display fields, the action to run, and
 * additionalInformation carrying outline points. Every field has a default, so a partial element
 * still yields a complete object. toString prints only the id, the geometry and displayType.
 * getSize adds 32, the bytes of the three strings, and the estimates of the nested action and
 * additionalInformation.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root (name="hotspot", strict=false)
public class Hotspot
{
	@org.simpleframework.xml.Attribute(name="id", required = false)
	public long id = 0;

	@org.simpleframework.xml.Attribute(name="form", required = false)
	public String form = "";
	
	@Element(name="xpos", required = false)
	public int xpos = 0;
	
	@Element(name="ypos", required = false)
	public int ypos = 0;
	
	@Element(name="width", required = false)
	public int width = 0;
	
	@Element(name="height", required = false)
	public int height = 0;

	@Element(name="displayType", required = false)
	public String displayType = "";

	@Element(name="viewtype", required = false)
	public String	viewtype = "";

	@Element(name="action", required = false)
	public Action action = new Action();

	@Element(name="additionalInformation", required = false)
	public AdditionalInformation additionalInformation = new AdditionalInformation();
	
	@Override
	public String toString()
	{
		return "(id:" + id + " (xpos: " + xpos + " ypos: " + ypos + ")(width: " + width + " height: " + height + ") displayType: " + displayType + ")";
	}
	
	public int getSize()
	{
		int size = 0;
		
		// With all defaults the result is 32 + 0 + 0 + 0 + 68 (Action) + 24
		// (AdditionalInformation) = 124.
		size += 32 + form.getBytes().length;
		size += displayType.getBytes().length;
		size += viewtype.getBytes().length;
		size += action.getSize();
		size += additionalInformation.getSize();

		return size;
	}
}
