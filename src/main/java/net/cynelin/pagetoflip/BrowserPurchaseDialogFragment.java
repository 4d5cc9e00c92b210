/*
 * Fills the browser's purchase dialog with a document's title and description. The preview button
 * and its label are shown only when a preview URL exists. The preview, buy and image views share
 * the fragment as their click listener, and a buy click starts an in-app billing purchase for the
 * document's server purchase id.
 */
package net.cynelin.pagetoflip;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.content.Document;

public class BrowserPurchaseDialogFragment extends PurchaseDialogFragment {

	public BrowserPurchaseDialogFragment() {
		mContentViewResourceId = R.layout.purchase_dialog;
	}

	@Override
	protected void fillView(Document document, View contentView) {
		((TextView) contentView.findViewById(R.id.title)).setText(document.getTitle());
		((TextView) contentView.findViewById(R.id.description)).setText(document.getDescription());
		View previewView = contentView.findViewById(R.id.preview);
		View previewViewText = contentView.findViewById(R.id.preview_text);
		// Without a preview URL the two views keep the visibility set in the layout.
		if (!TextUtils.isEmpty(document.getPreviewUrl())) {
			previewView.setVisibility(View.VISIBLE);
			previewViewText.setVisibility(View.VISIBLE);
		}

		// The preview view is always marked selected, even when it is not shown.
		previewView.setSelected(true);
	}

	@Override
	protected void setListeners(View contentView) {
		View previewButton = contentView.findViewById(R.id.preview);
		previewButton.setOnClickListener(this);
		View buyButton = contentView.findViewById(R.id.buy);
		buyButton.setOnClickListener(this);
		View imageView = contentView.findViewById(R.id.image);
		imageView.setOnClickListener(this);
	}

	@Override
	protected void onBuyClick() {
        try {
            // The document id is cast to int, and BrowserFragment.onActivityResult later looks it
            // up as an item id. Any throwable is reported and printed rather than propagated.
            IabHelper.launchPurchaseFlow(getActivity(), mDocument.getPurchaseIdServer(), (int) mDocument.getId());
        }catch (Throwable e) {
            PageToFlip.onError(e);
            e.printStackTrace();
        }
	}
}
