package net.cynelin.pagetoflip.hotspots;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.cynelin.pagetoflip.viewer.R;

/**
 * Dialog with an optional title and a description, both read from the arguments under the
 * BaseHotSpot keys.
 */
public class InfoDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle bundle = getArguments();
		String title = bundle.getString( BaseHotSpot.HOT_SPOT_TITLE_KEY );
		String description = bundle.getString( BaseHotSpot.HOT_SPOT_DESCRIPTION_KEY );
		
		Dialog dialog = new Dialog( getActivity() );
		
		//-- Disable title bar
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		dialog.setContentView( R.layout.info_dialog );
		
		//-- Setup title if there is one
		TextView titleView = (TextView) dialog.findViewById( R.id.title );
		
		// A null or empty title is set to GONE, so it leaves no blank space above the description.
		if ( title == null || title.length() == 0 )
			titleView.setVisibility( View.GONE );
		else
			titleView.setText( title );
		
		//-- Setup description
		TextView descriptionView = (TextView) dialog.findViewById( R.id.description );
		descriptionView.setText( description );
		
		//-- Dialog can be cancelled by clicking the Back Button
		dialog.setCancelable( true );
		
		//-- Dialog will be cancelled if you touch outside the dialog bounds.
		dialog.setCanceledOnTouchOutside( true );
		
		return dialog;
	}
}
