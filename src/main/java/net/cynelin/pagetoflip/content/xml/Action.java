/*
 * Maps an action XML element read with Simple XML, and every field has a default, so a missing
 * attribute or element still leaves a usable value. toJSONObject exports some of the fields plus
 * the nested attributes array for JSON consumers, and toString reuses it. getSize estimates the
 * object's footprint from string byte lengths, and the enclosing Hotspot adds that estimate into
 * its own total.
 */
package net.cynelin.pagetoflip.content.xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="action", strict=false)
public class Action
{
	/**
	 * The XML attribute and the child element are both named type, so they land in two separate
	 * fields, typeAttribute and typeElement.
	 */
	@org.simpleframework.xml.Attribute(name = "type", required = false)
	public String typeAttribute = "";

	@org.simpleframework.xml.Attribute(required = false)
	public String label = "";

	@Element(name = "type", required = false)
	public String  typeElement = "";

	@Element(required = false)
	public long  pageId = -1;

	@Element(required = false)
	public String  url = "";

	@Element(required = false)
	public String  title = "";

	@Element(required = false)
	public String  videotyp = "";

	@Element(required = false)
	public String  audiotyp = "";

	@Element(required = false)
	public String  videoformat = "";

	@Element(required = false)
	public String  description = "";

	@Element(required = false)
	public String  articleID = "";

	@Element(required = false)
	public String  price = "";

	@Element(required = false)
	public String  autoplay = "";
	
	@Element(name="iFrameWidth", required = false)
	public String  iFrameWidth = "0";

	@Element(name="iFrameHeight", required = false)
	public String  iFrameHeight = "0";

	@Element(name="attributes", required = false)
	public Attributes attributes = new Attributes();

	/**
	 * Exports label, title, description, articleID, price and the attribute list, with count
	 * always set to 1; url, pageId and the media fields are not exported.
	 */
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject jo = new JSONObject();
		
		jo.put("label", label);
		jo.put("title", title);
		jo.put("description", description);
		jo.put("articleID", articleID);
		jo.put("price", price);
		jo.put("count", 1);
		jo.put("attributes", attributes.toJSONArray());
		
		return jo;
	}

	@Override
	public String toString()
	{
		String s;
		
		// On a JSON error the stack trace is printed and Object's default identity string is
		// returned, so toString does not throw.
		try
		{
			s = toJSONObject().toString();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			s = super.toString();
		}
		
		return s;
	}
	
	/**
	 * Adds the default-charset byte length of each string field to a fixed 66. With every field at
	 * its default the result is 66 + 1 + 1 = 68, the two bytes coming from the "0" defaults of
	 * iFrameWidth and iFrameHeight.
	 */
	public int getSize()
	{
		int size = 66;
		
		size += typeAttribute.getBytes().length;
		size += label.getBytes().length;
		size += typeElement.getBytes().length;
		size += url.getBytes().length;
		size += title.getBytes().length;
		size += videotyp.getBytes().length;
		size += audiotyp.getBytes().length;
		size += videoformat.getBytes().length;
		size += description.getBytes().length;
		size += articleID.getBytes().length;
		size += price.getBytes().length;
		size += autoplay.getBytes().length;
		
		size += iFrameWidth.getBytes().length;
		size += iFrameHeight.getBytes().length;
		
		return size;
	}
}
