/*
 * Handles the last page of a document preview by opening a purchase dialog for that document, and
 * does nothing on other pages. The handler is parcelable so that it can travel in a Bundle or
 * Intent. Its parcel holds only the document, which the Parcel constructor reads back.
 */
package net.cynelin.pagetoflip;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import net.cynelin.pagetoflip.content.Document;

public class OnPreviewEndHandler extends OnLastPageHandler {

	private static final String DIALOG_PURCHASE = "DIALOG_PURCHASE";

	public OnPreviewEndHandler(Document document) {
		super(document);
	}

	/**
	 * The document is read with Document's class loader, so that the type stored by writeToParcel
	 * can be rebuilt.
	 */
	public OnPreviewEndHandler(Parcel source) {
		super(source.<Document> readParcelable(Document.class
				.getClassLoader()));
	}

	@Override
	public void onLastPage(FragmentActivity context) {
		// The dialog finds the document in its arguments under Document.KEY.
		Bundle bundle = new Bundle();
		bundle.putParcelable(Document.KEY, mDocument);
		ViewerPurchaseDialogFragment purchaseDialog = (ViewerPurchaseDialogFragment) Fragment
				.instantiate(context, ViewerPurchaseDialogFragment.class
						.getName(), bundle);
		purchaseDialog.show(context.getSupportFragmentManager(),
				DIALOG_PURCHASE);
	}

	@Override
	public void otherPage(FragmentActivity context) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the document; the Parcel constructor reads it back in the same order.
		dest.writeParcelable(mDocument, 0);
	}

	public static final Parcelable.Creator<OnPreviewEndHandler> CREATOR = new Parcelable.Creator<OnPreviewEndHandler>() {

		@Override
		public OnPreviewEndHandler createFromParcel(Parcel source) {
			return new OnPreviewEndHandler(source);
		}

		@Override
		public OnPreviewEndHandler[] newArray(int size) {
			return new OnPreviewEndHandler[size];
		}
	};
}
