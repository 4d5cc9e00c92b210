/*
 * Maps one option element: price and color come from attributes and value from the element's text.
 * toJSONObject emits those three keys, and toString prints that JSON or the identity string on
 * error. getSize adds 24 to the color and value byte lengths and leaves out price.
 */
package net.cynelin.pagetoflip.content.xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "option", strict=false)
public class Option
{	
	@org.simpleframework.xml.Attribute(required = false)
	public double price = 0.0;
	
	@org.simpleframework.xml.Attribute(required = false)
	public String color = "";
	
	@Text(required = false)
	public String value = "";
	
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject jo = new JSONObject();
		
		jo.put("price", price);
		jo.put("color", color);
		jo.put("value", value);
		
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


	//	<option price="0.0" color="black">Keine Auswahl</option>
	
	public int getSize()
	{
		int size = 0;
		
		// For color "black" (5 bytes) and a 3-byte value the estimate is 24 + 5 + 3 = 32.
		size += 24 + color.getBytes().length;
		size += value.getBytes().length;
		
		return size;
	}
}
