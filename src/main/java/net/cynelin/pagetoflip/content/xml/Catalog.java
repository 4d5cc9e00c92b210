package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Maps the catalog element. width and height are required elements, so Simple XML rejects a
 * catalog without them, while id, pdfAccessKey and pdf default to empty strings. getSize adds 28
 * to the byte lengths of the three strings and leaves out the two ints.
 */
@Root (strict=false)
public class Catalog
{
	@org.simpleframework.xml.Attribute(name="id", required = false)
	public String id = "";

	@org.simpleframework.xml.Attribute(name="pdfAccessKey", required = false)
	public String pdfAccessKey = "";
	
	@Element
	public int width;

	@Element
	public int height;

	@Element(name="pdf", required = false)
	public String pdf = "";
	
	public int getSize()
	{
		int size = 0;
		
		size += 28 + id.getBytes().length;
		size += pdfAccessKey.getBytes().length;
		size += pdf.getBytes().length;
		
		return size;
	}
}
