/*
 * A parcelable handler for a document that is told when a viewer reaches the last page and when it
 * shows any other page.
 */
package net.cynelin.pagetoflip;

import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import net.cynelin.pagetoflip.content.Document;

public abstract class OnLastPageHandler implements Parcelable {
	public static final String KEY = "OnLastPageHandler";

	protected final Document mDocument;

	public OnLastPageHandler(Document document) {
		mDocument = document;
	}

	public abstract void onLastPage(FragmentActivity context);

	public abstract void otherPage(FragmentActivity context);
}
