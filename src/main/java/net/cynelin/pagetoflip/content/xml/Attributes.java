/*
 * Wraps the inline attribute children of an attributes element. toJSONArray turns each attribute
 * into JSON in list order and is what Action.toJSONObject embeds. toString prints that array, or
 * the identity string on error, and getSize adds 8 to the attributes' own estimates.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "attributes", strict=false)
public class Attributes {

	@ElementList(inline = true, name = "attribute", required = false)
	public ArrayList<Attribute> attribute = new ArrayList<Attribute>();
	

	public JSONArray toJSONArray() throws JSONException
	{
		JSONArray ja = new JSONArray();
		
		for(Attribute o : attribute)
		{
			ja.put(o.toJSONObject());
		}
		
		return ja;
	}

	@Override
	public String toString()
	{
		String s;
		
		try
		{
			s = toJSONArray().toString();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			s = super.toString();
		}
		
		return s;
	}
	
	
	/**
	 * An empty list yields 8, and two attributes of 58 each yield 8 + 58 + 58 = 124.
	 */
	public int getSize()
	{
		int size = 8;
		
		for(Attribute a : attribute)
		{
			size += a.getSize();
		}
		
		return size;
	}
}
