/*
 * Shows a hotspot's title and description in a popup dialog when the hotspot is tapped. onClick
 * walks from the held activity provider to its activity and support fragment manager, then passes
 * both strings to an InfoDialogFragment through its argument bundle.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.content.xml.Hotspot;

public class InfoHotSpot extends BaseHotSpot
{
	public final static String HOT_SPOT_INFO_DIALOG_KEY = "HOT_SPOT_INFO_DIALOG_KEY";
	
	/**
	 * Path suffix handed to the base class through getLastPathSegments.
	 */
	private final static String INFO_LAST_PATH_SEGMENT = "/style/images/info.png";
	
	
	//{{{ -------------------- Constructor -------------------
	public InfoHotSpot( Context context, Hotspot hotspot )
	{
		super( context, hotspot );
	}
	
	//}}}
	
	
	@Override
	protected String getLastPathSegments()
	{
		return INFO_LAST_PATH_SEGMENT;
	}
	
	@Override
	public void onClick( View view )
	{
		// Each link in this chain may be null, and a null at any step leaves fragmentManager null,
		// so the tap does nothing.
		ActivityProvider activityProvider = null;
		if ( mActivityProvider != null )
			activityProvider = mActivityProvider.get();
		
		FragmentActivity activity = null;
		if ( activityProvider != null )
			activity = activityProvider.getActivity();
		
		FragmentManager fragmentManager = null;
		if ( activity != null )
			fragmentManager = activity.getSupportFragmentManager();

		if ( fragmentManager != null )
		{
			Bundle args = new Bundle();
			// InfoDialogFragment reads these keys back in onCreateDialog and hides its title view
			// when the title is null or empty.
			args.putString( HOT_SPOT_TITLE_KEY, mHotspot.action.title );
			args.putString( HOT_SPOT_DESCRIPTION_KEY, mHotspot.action.description );
			
			InfoDialogFragment infoDialog = (InfoDialogFragment) Fragment.instantiate( getContext(), InfoDialogFragment.class.getName(), args );
			infoDialog.show( fragmentManager, HOT_SPOT_INFO_DIALOG_KEY );
		}
	}
}
