/*
 * Holds the inline page entries of a pages element. The list starts null, so getSize checks it
 * before iterating and returns just 12 while it is null; otherwise it adds each entry's estimate.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root (name="pages", strict=false)
public class SearchPages
{
	@ElementList(entry="page", inline = true, required = false)
	public ArrayList<SearchPage> mSearchPage = null;

	public int getSize()
	{
		int size = 0;
		
		size += 12;
		if(mSearchPage!=null)
		{
			for (SearchPage searchPage : mSearchPage)
			{
				size += searchPage.getSize();
			}
		}
		
   	return size;
	}
}
