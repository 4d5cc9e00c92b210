/*
 * Maps an attribute element with a name, a type and an inline list of option children, plus a
 * selectedIndex that is not bound to XML. toJSONObject nests each option's JSON in list order, and
 * toString falls back to the identity string on JSON errors. getSize adds 24 to the name and type
 * byte lengths and to each option's estimate.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * < option price="0.0" color="black"><![CDATA[Keine Auswahl]]></option>
 * < attribute name="Farben" type="List">
 */
@Root(name = "attribute", strict=false)
public class Attribute
{ 

	@org.simpleframework.xml.Attribute(required = false)
	public String name = "";

	@org.simpleframework.xml.Attribute(required = false)
	public String type = "";

	@ElementList(inline = true, name="option", required = false)
	public ArrayList<Option> option = new ArrayList<Option>();
	
	/**
	 * Has no annotation, so parsing leaves it at 0; only code holding the object can change it
	 * before it is exported.
	 */
	public int selectedIndex = 0;
	
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject jo = new JSONObject();
		
		jo.put("name", name);
		jo.put("type", type);
		
		JSONArray ja = new JSONArray();
		
		for(Option o : option)
		{
			ja.put(o.toJSONObject());
		}
		
		jo.put("option", ja);
		jo.put("selectedIndex", selectedIndex);
		
		return jo;
	}

	@Override
	public String toString()
	{
		String s;
		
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
	
	public int getSize()
	{
		// Example: name "Farben" (6 bytes), type "List" (4 bytes) and one option with empty color
		// and value give 24 + 6 + 4 + 24 = 58.
		int size = 24 + name.getBytes().length;
		size += type.getBytes().length;
		for(Option o : option)
		{
			size += o.getSize();
		}
		return size;
	}
}
