/*
 * Turns a tap on the hotspot into a jump to the page whose id the hotspot action names, by passing
 * that id to the page-change listener the base class holds.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.view.View;

import net.cynelin.pagecurl.OnPageChangeClickListener;
import net.cynelin.pagetoflip.content.xml.Hotspot;

public class InternalLinkHotSpot extends BaseHotSpot
{
	private final static String INTERNAL_LAST_PATH_SEGMENT = "/style/images/internal.png";
	
	
	//{{{ -------------------- Constructor -------------------
	public InternalLinkHotSpot( Context context, Hotspot hotspot )
	{
		super( context, hotspot );
	}
	
	//}}}
	
	
	@Override
	protected String getLastPathSegments()
	{
		return INTERNAL_LAST_PATH_SEGMENT;
	}
	
	@Override
	public void onClick( View view )
	{
		OnPageChangeClickListener listener = null;
		if ( mListener != null )
			listener = mListener.get();
		
		// If no listener was set, or its reference now yields null, the tap is ignored.
		if ( listener != null )
			listener.onPageIdClicked( mHotspot.action.pageId );
	}
	
	
}
