/*
 * Handles hotspot types that have no implementation: construction and each tap log the action's
 * type attribute to logcat, and nothing else happens.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.util.Log;
import android.view.View;

import net.cynelin.pagetoflip.content.xml.Action;
import net.cynelin.pagetoflip.content.xml.Hotspot;

public class UnsupportedHotSpot extends BaseHotSpot
{
	//{{{ -------------------- Constructor -------------------
	public UnsupportedHotSpot( Context context, Hotspot hotspot )
	{
		super( context, hotspot );
		
		//-- Print error message to logcat
		Action action = mHotspot.action;
		String type = action.typeAttribute;
		Log.e( "UnsupportedHotSpot", "HotSpot type \"" + type + "\" is not supported" );
	}
	
	//}}}
	
	
	@Override
	protected String getLastPathSegments()
	{
		// No type-specific path segment is supplied for this hotspot.
		return "";
	}
	
	@Override
	public void onClick( View view )
	{
		//-- Print error message to logcat
		Action action = mHotspot.action;
		String type = action.typeAttribute;
		Log.e( "UnsupportedHotSpot", "HotSpot type \"" + type + "\" is not supported" );
	}
}
