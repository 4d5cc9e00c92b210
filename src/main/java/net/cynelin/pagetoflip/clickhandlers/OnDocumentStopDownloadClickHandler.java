/*
 * Asks the user to confirm stopping a document's download. Each click builds
 * StopDownloadDialogFragment with the document under Document.KEY and shows it through the
 * DialogFragmentStarter. Unlike the other handlers, there is no interceptor step.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import net.cynelin.pagetoflip.StopDownloadDialogFragment;
import net.cynelin.pagetoflip.content.Document;

public class OnDocumentStopDownloadClickHandler   implements View.OnClickListener  
{
	private static final String DIALOG_STOP_DOWNLOAD = "DIALOG_STOP_DOWNLOAD";
	private Document mDocument;
	private Context mContext;
	private DialogFragmentStarter mDialogFragmentStarter;

	public OnDocumentStopDownloadClickHandler(final Context context, final Document document, final DialogFragmentStarter dialogFragmentStarter)
	{
		mDocument = document;
		// Application context, used only to instantiate the fragment.
		mContext = context.getApplicationContext();
		mDialogFragmentStarter = dialogFragmentStarter;
	}

	@Override
	public void onClick(final View v)
	{
		final Bundle arguments = new Bundle();
		arguments.putParcelable(Document.KEY, mDocument);
		StopDownloadDialogFragment f = (StopDownloadDialogFragment) Fragment.instantiate(mContext, StopDownloadDialogFragment.class.getName(), arguments);
		mDialogFragmentStarter.showDialogFragment(f, DIALOG_STOP_DOWNLOAD);
	}
}
