package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.URLUtil;

import java.io.File;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagecurl.PathProvider;
import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.ProgressDialogFragment;
import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.util.DecryptTask;

/**
 * Opens the action URL in an IFrameDialogFragment. When the page provider has a key, local content
 * is decrypted first through DecryptTask, with a progress dialog shown in the meantime.
 */
public class IFrameHotSpot extends BaseHotSpot implements DecryptTask.OnDecryptListener, DialogInterface.OnCancelListener
{
	public static final String HOT_SPOT_I_FRAME_PROGRESS_DIALOG_KEY = "HOT_SPOT_I_FRAME_PROGRESS_DIALOG_KEY";
	public static final String HOT_SPOT_I_FRAME_DIALOG_KEY = "HOT_SPOT_I_FRAME_DIALOG_KEY";
	
	private static final String I_FRAME_LAST_PATH_SEGMENT = "/style/images/iframe.png";
	
	/**
	 * This is the file waiting for decryption; onDecrypt ignores results for any other file.
	 */
	private File mOldFile;
	
	private String mNewPath;
	/**
	 * Query string with its leading "?". It is split off before decryption and appended again to
	 * the decrypted path.
	 */
	private String mParams;
	
	private ProgressDialogFragment mProgressDialogFragment;
	
	
	//{{{ -------------------- Constructor -------------------
	public IFrameHotSpot( Context context, Hotspot hotspot )
	{
		super( context, hotspot );
	}
	
	//}}}
	
	
	//{{{ -------------------- getLastPathSegments -------------------
	@Override
	protected String getLastPathSegments()
	{
		return I_FRAME_LAST_PATH_SEGMENT;
	}
	
	//}}}
	
	
	//{{{ -------------------- onClick -------------------
	@Override
	public void onClick( View view )
	{
		PathProvider pageProvider = null;
		if ( mPathProvider != null )
			pageProvider = mPathProvider.get();
		
		String path = null;
		if ( pageProvider != null )
			path = pageProvider.getPath();
		
		byte[] key = null;
		if ( pageProvider != null )
			key = pageProvider.getPassBytes();
		
		// The URL stays empty when the action URL is relative and there is no page path. Example:
		// "page.html" with path "/p" gives "/p/page.html".
		String url = "";
		if ( URLUtil.isValidUrl( mHotspot.action.url ) )
			url = mHotspot.action.url;
		else if ( path != null )
			url = path + "/" + mHotspot.action.url;
		
		ActivityProvider activityProvider = null;
		if ( mActivityProvider != null )
			activityProvider = mActivityProvider.get();
		
		FragmentActivity activity = null;
		if ( activityProvider != null )
			activity = activityProvider.getActivity();
		
		FragmentManager fragmentManager = null;
		if ( activity != null )
			fragmentManager = activity.getSupportFragmentManager();
		
		// Only non-network content is decrypted, and only when a key is present. Everything else
		// is shown at once.
		if ( key != null && !URLUtil.isNetworkUrl( url ) )
		{
			// Without a fragment manager, nothing is shown and no decryption is requested.
			if ( fragmentManager != null )
			{
				//-- Check if there are URL query parameters - append them to final URL - and remove them for later decrypt call
				if ( url.contains( "?" ) )
				{
					// Example: "/p/a.html?x=1" gives mParams "?x=1" and url "/p/a.html".
					String[] split = url.split( "\\?" );
					mParams = "?" + split[ 1 ];
					url = split[ 0 ];
				}
				
				mOldFile = new File( url );
				
				//-- Create dialog fragment showing long standing decrypt status and wait for result in onDecrypt
				Bundle args = new Bundle();
				//-- Forward title and description from hotspot definition
				args.putString( ProgressDialogFragment.PROGRESS_DIALOG_MESSAGE_KEY, mHotspot.action.title );
				args.putString( HOT_SPOT_DESCRIPTION_KEY, mHotspot.action.description );
				
				mProgressDialogFragment = (ProgressDialogFragment) Fragment.instantiate( getContext(), ProgressDialogFragment.class.getName(), args );
				mProgressDialogFragment.setOnCancelListener( this );
				mProgressDialogFragment.show( fragmentManager, HOT_SPOT_I_FRAME_PROGRESS_DIALOG_KEY );
				
				//-- Add this as listener and wait for async decrypt result
				DecryptTask.addListener( this, mOldFile );
			}
		}
		else
		{
			// No decryption is needed, so the URL is shown synchronously as it is.
			mNewPath = url;
			
			onAllDecrypt();
		}
	}
	
	//}}}
	
	
	//{{{ -------------------- onCancel -------------------
	/**
	 * Cancelling the progress dialog needs no handling
	 */
	@Override
	public void onCancel( DialogInterface dialogInterface )
	{
	}
	
	//}}}
	
	
	//{{{ -------------------- onDecrypt -------------------
	@Override
	public void onDecrypt( File oldFile, File newFile )
	{
		//-- Remember the decrypted file of the requested one
		if ( mOldFile.equals( oldFile ) )
		{
			mNewPath = newFile.getPath();
			
			//-- Local paths are loaded as file URLs
			if ( !URLUtil.isValidUrl( mNewPath ) )
				mNewPath = "file://" + mNewPath;
			
			if ( mParams != null )
				mNewPath = mNewPath + mParams;
		}
	}
	
	//}}}
	
	
	//{{{ -------------------- onAllDecrypt -------------------
	/**
	 * Handles all decrypted files and show a dialogue displaying the element
	 */
	@Override
	public void onAllDecrypt()
	{
		//-- Hide progress dialog
		if ( mProgressDialogFragment != null )
		{
			try
			{
				mProgressDialogFragment.dismissAllowingStateLoss();
			}
			catch ( NullPointerException e ) /* To prevent a framework bug */
			{
				PageToFlip.onError( e );
			}
		}
		
		ActivityProvider activityProvider = null;
		if ( mActivityProvider != null )
			activityProvider = mActivityProvider.get();
		
		FragmentActivity activity = null;
		if ( activityProvider != null )
			activity = activityProvider.getActivity();
		
		FragmentManager fragmentManager = null;
		if ( activity != null )
			fragmentManager = activity.getSupportFragmentManager();
		
		// Sizes are either "NN%" of the content view or pixel counts with an optional "px".
		// Integer.decode throws NumberFormatException for any other form.
		final String width = mHotspot.action.iFrameWidth;
		final String height = mHotspot.action.iFrameHeight;
		
		//-- Get handle to main content element for showing dialog fragment
		View view = null;
		if ( activity != null )
			view = activity.findViewById( android.R.id.content );
		
		// If there is no content view, the rect stays all zero.
		Rect targetRect = new Rect();
		if ( view != null )
		{
			//-- Get the size of the main content element
			final int screenWidth = view.getWidth();
			final int screenHeight = view.getHeight();
			
			//-- Calculate the IFrame size
			int w, h;
			if ( width.contains( "%" ) )
			{
				String relativeWidth = width.replace( "%", "" );
				// Example: "80%" on a content view 1000 px wide gives 800.
				w = Integer.decode( relativeWidth ) * screenWidth / 100;
			}
			else
			{
				String absoluteWidth = width.replace( "px", "" );
				// Pixel sizes are capped at the content size, so "1200px" on 1000 gives 1000.
				w = Math.min( Integer.decode( absoluteWidth ), screenWidth );
			}
			
			if ( height.contains( "%" ) )
			{
				String relativeHeight = height.replace( "%", "" );
				h = Integer.decode( relativeHeight ) * screenHeight / 100;
			}
			else
			{
				String absoluteHeight = height.replace( "px", "" );
				h = Math.min( Integer.decode( absoluteHeight ), screenHeight );
			}
			
			//-- The IFrame is centered
			targetRect.left = screenWidth / 2 - w / 2;
			// Example: screen 1000 and w 800 give left 100 and right 900. The same applies
			// vertically.
			targetRect.top = screenHeight / 2 - h / 2;
			targetRect.right = targetRect.left + w;
			targetRect.bottom = targetRect.top + h;
		}
		
		//-- Show the content in an IFrame dialog inside the given rect
		if ( fragmentManager != null )
		{
			Bundle args = new Bundle();
			// This is either the decrypted file URL from onDecrypt or the URL taken as it is in
			// onClick.
			args.putString( HOT_SPOT_URL_KEY, mNewPath );
			args.putParcelable( HOT_SPOT_TARGET_RECT_KEY, targetRect );
			
			IFrameDialogFragment iFrameDialog = (IFrameDialogFragment) Fragment.instantiate( getContext(), IFrameDialogFragment.class.getName(), args );
			iFrameDialog.show( fragmentManager, HOT_SPOT_I_FRAME_DIALOG_KEY );
		}
	}
	
	//}}}
}
