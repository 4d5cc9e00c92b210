/*
 * Base dialog for buying a document. It builds a title-less dialog with a transparent decor from a
 * layout chosen by the subclass, then fills in price, file size and logo as asynchronous results
 * arrive. onCreateDialog reads the Document from the arguments, inflates the view, and starts an
 * inventory query and a file-size lookup whose callbacks write into the views created earlier.
 * Subclasses supply the layout id, fill the remaining views, register their own click listeners
 * and handle the buy action. A click on preview or the logo opens CurlActivity on a copy of the
 * document forced online.
 */
package net.cynelin.pagetoflip;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.squareup.picasso.Pablo;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.IabResult;
import net.cynelin.billing.utils.Inventory;
import net.cynelin.billing.utils.InventoryListener;
import net.cynelin.billing.utils.SkuDetails;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.layout.ResponsableImageView;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;

public abstract class PurchaseDialogFragment extends DialogFragment
        implements InventoryListener, ResponsableImageView.OnSizeListener, View.OnClickListener,
        DocumentFileSizeTask.OnFileSizeListener {

    protected Context mContext;
    protected Document mDocument;
    protected ResponsableImageView mLogoImageView;
    protected View mBuyText;
    protected View mBuyButton;
    protected TextView mPriceTextView;
    protected TextView mSizeTextView;
    /**
     * Must be set by the subclass before onCreateDialog runs, since createContentView inflates
     * this layout.
     */
    protected int mContentViewResourceId;

    public PurchaseDialogFragment() {
        super();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity();
        // Requires arguments holding a parcelable Document under Document.KEY.
        mDocument = getArguments().getParcelable(Document.KEY);

        Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent decor view lets only the inflated layout's own background show.
        dialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        dialog.setContentView(createContentView(mDocument));

        // Both lookups start after the content view exists, because their callbacks write straight
        // into mPriceTextView and mSizeTextView.
        IabHelper.queryInventoryAsync(getActivity(), this, mDocument.getPurchaseIdServer());
        mDocument.getFileSize(mContext, null, this);

        return dialog;
    }

    protected View createContentView(Document document) {
        // The layout must contain views with ids buy, buy_text, close, price, size and image; all
        // of them are used below without null checks.
        final View contentView = LayoutInflater.from(mContext).inflate(mContentViewResourceId, null, false);

        mBuyButton = contentView.findViewById(R.id.buy);
        mBuyText = contentView.findViewById(R.id.buy_text);

        // Only the close view is registered here; any other clickable view reaches onClick only if
        // setListeners registers it.
        contentView.findViewById(R.id.close).setOnClickListener(this);

        mBuyButton.setSelected(true);
        mPriceTextView = (TextView) contentView.findViewById(R.id.price);
        mSizeTextView = (TextView) contentView.findViewById(R.id.size);
        mLogoImageView = (ResponsableImageView) contentView.findViewById(R.id.image);

        // Sets the logo view's width to the loaded image's width, leaving its height as laid out.
        mLogoImageView.setListener(new ResponsableImageView.OnNewImageListener() {
            @Override
            public void onNewImage(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
                ViewGroup.LayoutParams layoutParams = mLogoImageView.getLayoutParams();
                layoutParams.width = imageWidth;
                mLogoImageView.setLayoutParams(layoutParams);
            }
        });
        mLogoImageView.setOnSizeListener(this);

        fillView(document, contentView);

        setListeners(contentView);

        return contentView;
    }

    protected abstract void fillView(Document document, View contentView);

    protected abstract void setListeners(View contentView);

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // Either a null inventory or a missing SKU falls back to the "? €" placeholder.
        SkuDetails det = inv == null ? null : inv.getSkuDetails(mDocument.getPurchaseIdServer());
        String price = det == null ? "? €" : det.getPrice();

        mPriceTextView.setText(price);

        // The buy text and button are made visible only on a successful query; a failed query
        // leaves them as the layout set them.
        if (result != null && result.isSuccess()) {
            mBuyText.setVisibility(View.VISIBLE);
            mBuyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFileSize(int size) {
        mSizeTextView.setText(Formatter.formatFileSize(mContext, size));
    }

    @Override
    public void onSizeChanged(int viewWidth, int viewHeight) {
        // The logo URL carries the view's measured size: a 320x240 view requests logoUrl +
        // "/320/240". A new load starts each time the view reports a size.
        String url = mDocument.getLogoUrl() + '/' + viewWidth + '/' + viewHeight;

        Pablo.with(mContext).load(url).into(mLogoImageView);
    }

    @Override
    public void onClick(View v) {
        dismissAllowingStateLoss();

        switch (v.getId()) {
            case R.id.preview:
            case R.id.image:
                onPreviewClick();
                break;
            case R.id.close:
                onCloseClick();
                break;
            case R.id.buy:
                onBuyClick();
                break;
        }
    }

    protected abstract void onBuyClick();

    private void onCloseClick() {
        dismissAllowingStateLoss();
    }

    private void onPreviewClick() {
        Intent intent = new Intent(mContext, CurlActivity.class);
        OnPreviewEndHandler handler = new OnPreviewEndHandler(mDocument);

        // Built from mDocument's bundle, so force-online is set on a new instance while mDocument
        // keeps its own setting.
        Document document = new Document(mDocument.toBundle());
        document.setForceOnline(true);

        intent.putExtra(Document.KEY, document);
        // The handler is built from the original document and passed to CurlActivity under
        // OnLastPageHandler.KEY.
        intent.putExtra(OnLastPageHandler.KEY, handler);

        getActivity().startActivity(intent);
    }
}
