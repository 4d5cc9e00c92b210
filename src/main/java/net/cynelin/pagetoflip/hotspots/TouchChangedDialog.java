/*
 * A dialog that forwards touches landing on an attached MediaController to that controller, and
 * releases an attached MediaPlayer when its window detaches. Both are optional, and with neither
 * set it acts as a plain Dialog.
 */
package net.cynelin.pagetoflip.hotspots;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;

import net.cynelin.pagetoflip.PageToFlip;

public class TouchChangedDialog extends Dialog
{
	MediaController mc;
	private MediaPlayer mp;
	
	public TouchChangedDialog( Context context )
	{
		super( context );
	}
	
	public TouchChangedDialog( Context context, int theme )
	{
		super( context, theme );
	}
	
	protected TouchChangedDialog( Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener )
	{
		super( context, cancelable, cancelListener );
	}
	
	public void setMediaController( MediaController mc )
	{
		this.mc = mc;
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		if ( mc != null )
		{
			// The controller bounds start at its own origin and are moved first into screen
			// coordinates, then into the dialog window's coordinates, which the event's x and y
			// are tested against.
			Rect hr = new Rect( 0, 0, mc.getWidth(), mc.getHeight() );
			
			//-- Add the media controller location on the screen and dialog on the screen
			int[] xy = new int[ 2 ];
			mc.getLocationOnScreen( xy );
			hr.offset( xy[ 0 ], xy[ 1 ] );
			
			Window window = getWindow();
			View decorView = window.getDecorView();
			decorView.getLocationOnScreen( xy );
			// For example, a controller at screen (100, 900) in a dialog whose decor view sits at
			// (40, 200) gives hr.left 60 and hr.top 700.
			hr.offset( -xy[ 0 ], -xy[ 1 ] );
			
			if ( hr.contains( (int) ev.getX(), (int) ev.getY() ) )
			{
				// Shifts the event into the controller's own coordinates, so with the example
				// offsets a touch at (80, 720) becomes (20, 20).
				ev.setLocation( ev.getX() - hr.left, ev.getY() - hr.top );
				
				return mc.dispatchTouchEvent( ev );
			}
		}
		return super.onTouchEvent( ev );
	}
	
	public void setMediaPlayer( MediaPlayer mp )
	{
		this.mp = mp;
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// mp is cleared after release so a second detach does not release it again, and errors
		// from release are logged and reported instead of thrown.
		if ( mp != null )
		{
			try
			{
				mp.release();
				mp = null;
			}
			catch ( Throwable throwable )
			{
				throwable.printStackTrace();
				PageToFlip.onError( throwable );
			}
		}
	}
}
