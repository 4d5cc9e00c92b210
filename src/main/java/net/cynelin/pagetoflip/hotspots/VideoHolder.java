package net.cynelin.pagetoflip.hotspots;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Adds a VideoView to the parent FrameLayout at the rect from the bundle, and starts playback if
 * autoplay is set.
 */
public class VideoHolder
{
	private final FragmentActivity mActivity;
	private final FrameLayout mParent;
	private final Bundle mBundle;
	
	private String mUrl;
	private boolean mAutoplay;
	
	public VideoHolder( FragmentActivity activity, FrameLayout parent, Bundle bundle )
	{
		mActivity = activity;
		mParent = parent;
		mBundle = bundle;
	}
	
	protected void startVideoView( final VideoView videoView )
	{
		//-- Initialize media controller
		MediaController mc = new MediaController( mActivity );
		
		//-- Draw the video surface on top of the window
		videoView.setZOrderOnTop( true );
		
		//-- Add video url to video view
		videoView.setVideoURI( Uri.parse( mUrl ) );
		videoView.setMediaController( mc );
		
		//-- Without autoplay the media controller starts it
		if ( mAutoplay )
			videoView.start();
	}
	
	public VideoView show()
	{
		// The bundle must hold the target rect, the URL and the autoplay flag. Without a rect,
		// show throws on targetRect.width().
		Rect targetRect = mBundle.getParcelable( BaseHotSpot.HOT_SPOT_TARGET_RECT_KEY );
		mUrl = mBundle.getString( BaseHotSpot.HOT_SPOT_URL_KEY );
		// A missing autoplay flag reads as false, which leaves starting playback to the media
		// controller.
		mAutoplay = mBundle.getBoolean( VideoHotSpot.HOT_SPOT_AUTO_PLAY_KEY );
		
		//-- As we render inside the page (mParent) we have to think sizes as page size
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( targetRect.width(), targetRect.height() );
		layoutParams.setMargins( targetRect.left, targetRect.top, targetRect.right, targetRect.bottom );
		
		//-- Add video view to the parent frame layout
		VideoView videoView = new VideoView( mActivity );
		mParent.addView( videoView, layoutParams );
		
		startVideoView( videoView );
		return videoView;
	}
}
