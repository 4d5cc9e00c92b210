/*
 * Fills a small purchase dialog with the document title and, on buy, returns to CategoryBrowser
 * with a request to start the purchase of that document. The base PurchaseDialogFragment holds
 * mDocument and receives the buy button's clicks registered here.
 */
package net.cynelin.pagetoflip;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.cynelin.pagetoflip.content.Document;

public class ViewerPurchaseDialogFragment extends PurchaseDialogFragment {

    public ViewerPurchaseDialogFragment() {
        // Chooses the compact dialog layout.
        mContentViewResourceId = R.layout.purchase_dialog_small;
    }

    @Override
    protected void fillView(Document document, View contentView) {
        ((TextView)contentView.findViewById(R.id.title)).setText(document.getTitle());
    }

    @Override
    protected void setListeners(View contentView) {
        contentView.findViewById(R.id.buy).setOnClickListener(this);
    }

    @Override
    protected void onBuyClick() {
        Intent intent = new Intent(getActivity(), CategoryBrowser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // close all activities above CategoryBrowser
        intent.putExtra(Document.KEY, mDocument);
        // The action tells CategoryBrowser to begin the purchase for the document put in the
        // extras.
        intent.setAction(CategoryBrowser.ACTION_START_PURCHASE);
        startActivity(intent);
    }

}
