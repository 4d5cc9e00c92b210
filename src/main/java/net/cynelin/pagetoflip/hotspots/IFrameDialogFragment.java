package net.cynelin.pagetoflip.hotspots;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.cynelin.pagetoflip.viewer.R;

/**
 * Dialog that shows a URL in a WebView placed over a rectangle. The arguments must hold the target
 * rect and the URL under the BaseHotSpot keys.
 */
public class IFrameDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		FragmentActivity activity = getActivity();
		Bundle bundle = getArguments();
		Rect targetRect = bundle.getParcelable( BaseHotSpot.HOT_SPOT_TARGET_RECT_KEY );
		String url = bundle.getString( BaseHotSpot.HOT_SPOT_URL_KEY );
		
		Dialog dialog = new Dialog( getActivity() );
		
		//-- Disable title bar
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// The content view has to be set after the no-title feature is requested, because
		// requesting a window feature once content is added throws.
		dialog.setContentView( R.layout.i_frame_dialog );
		
		Window window = dialog.getWindow();
		
		//-- Make the background transparent
		window.getDecorView().setBackgroundColor( Color.TRANSPARENT );
		
		//-- Show the content on top left
		window.setGravity( Gravity.TOP | Gravity.LEFT );
		
		//-- Dialog can be cancelled by clicking the Back Button
		dialog.setCancelable( true );
		
		//-- Dialog will be cancelled if you touch outside the dialog bounds.
		dialog.setCanceledOnTouchOutside( true );
		
		//-- Get the content location on screen to correctly position dialog
		int[] location = new int[2];
		// This is the on-screen offset of the content area. positionDialog gets it together with
		// the visible display frame.
		activity.findViewById( android.R.id.content ).getLocationOnScreen( location );
		
		//-- Get the screens visible size without title and notification bar
		Rect sourceRect = new Rect();
		final View decorView = activity.getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame( sourceRect );
		
		//-- Position the IFrame Dialog
		DialogUtils.positionDialog( dialog, targetRect, sourceRect, location );
		
		WebView webView = (WebView) dialog.findViewById( R.id.web_view );
		
		// A WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient( new WebViewClient() );
		webView.setWebChromeClient( new WebChromeClient() );
		
		WebSettings settings = webView.getSettings();
		//-- Enable js as IFrames need it in most cases
		settings.setJavaScriptEnabled( true );
		//-- Do not use the cache
		settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		
		//-- Enable access to content providers (api level >10)
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		settings.setAllowContentAccess( true );
		
		//-- File access should be possible
		settings.setAllowFileAccess( true );
		
		//-- Enable local file access from javascript (api level >15)
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 )
		{
			settings.setAllowFileAccessFromFileURLs( true );
			// File URLs may read other file URLs but nothing from other origins.
			settings.setAllowUniversalAccessFromFileURLs( false );
		}
		
		//-- Local paths are loaded as file URLs
		if ( !URLUtil.isValidUrl( url ) )
			url = "file://" + url;
		
		webView.loadUrl( url );
		
		return dialog;
	}
}
