/*
 * Binds a list of categories and documents to rows, with one layout for categories and another for
 * documents. A row is reused only when its tag shows that it last held the same kind of item. Each
 * row gets its title, description and cover. Pablo loads the cover once the image view reports its
 * size, and a pre-draw pass then fits the row layout to the bitmap. Document rows also get open,
 * buy, download and stop handlers. They show buy or download controls, or live download progress,
 * depending on purchase, version and download state. Fragment, dialog and activity requests from
 * the click handlers go to the delegates set by the owner.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Pablo;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnCategoryOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentStopDownloadClickHandler;
import net.cynelin.pagetoflip.content.Category;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.layout.FinalLayoutUtil;
import net.cynelin.pagetoflip.layout.ResizeTransformation;
import net.cynelin.pagetoflip.layout.ResponsableImageView;
import net.cynelin.pagetoflip.layout.ShadowTransformation;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

public class CategoryDocumentAdapter extends BaseAdapter implements ActivityProvider, DialogFragmentStarter, FragmentStarter {

    /**
     * Layout resource ids inflated for category and document rows.
     */
    protected final int documentLayout, categoryLayout;

    /**
     * Read once from a boolean resource: whether the price label may show on a document cover.
     */
    protected final boolean mShowDocumentPrice;
    protected final Context context;
    protected final LayoutInflater mInflater;
    /**
     * Can be set to null through changeItems; getCount then reports 0, so no row is requested.
     */
    protected ItemList items = new ItemList();

    /**
     * Read once from boolean resources: whether category and document covers get a shadow
     * transformation.
     */
    protected final boolean mShowCategoryShadow;
    protected final boolean mShowDocumentShadow;

    /**
     * Targets of the delegating methods at the end. Each setter must have been called before its
     * matching method is used.
     */
    protected DialogFragmentStarter mDialogFragmentStarter;
    protected FragmentStarter mFragmentStarter;
    protected ActivityProvider mActivityProvider;

    public CategoryDocumentAdapter(Context context, int categoryLayout, int documentLayout) {
        this.categoryLayout = categoryLayout;
        this.documentLayout = documentLayout;
        this.context = context;
        mInflater = LayoutInflater.from(context);

        mShowCategoryShadow = context.getResources().getBoolean(R.bool.category_cover_shadow);
        mShowDocumentShadow = context.getResources().getBoolean(R.bool.document_cover_shadow);
        mShowDocumentPrice = context.getResources().getBoolean(R.bool.show_document_price_on_cover);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((Item) getItem(position)).getId();
    }

    /**
     * Scans the whole list without stopping early, so if ids repeat the last match is returned;
     * returns null when nothing matches.
     */
    public Item getItemForId(long id) {
        Item value = null;
        for (Item item : items) {
            if (item.getId() == id) {
                value = item;
            }
        }
        return value;
    }

    public void changeItems(ItemList items) {
        // Compared by identity. Passing the same list again after changing it in place sends no
        // notification, so the caller must notify on its own. A null list invalidates the adapter
        // instead of reporting a change.
        if (this.items != items) {
            this.items = items;

            if (items != null)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }

    /**
     * Items that are neither a category nor a document return convertView as given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Item item = items.get(position);

        if (item instanceof Category) {
            view = getCategoryView(view, (Category)item, parent);
        } else if (item instanceof Document) {
            view = getDocumentView(position, view, (Document)item, parent);
        }
        return view;
    }

    private View getCategoryView(View view, Category category, ViewGroup parent) {
        // The tag set at the end records what a row last showed, so a row that held a document is
        // inflated anew here.
        if (view == null || !(view.getTag() instanceof Category)) {
            view = mInflater.inflate(categoryLayout, parent, false);
        }
        setBaseValues(view, category, mShowCategoryShadow);

        view.setOnClickListener(new OnCategoryOpenClickHandler(context, this, category, this));

        view.setTag(category);
        return view;
    }

    private View getDocumentView(int position, View view, Document document, ViewGroup parent) {
        if (view == null || !(view.getTag() instanceof Document)) {
            view = mInflater.inflate(documentLayout, parent, false);
        }

        setBaseValues(view, document, mShowDocumentShadow);
        setListeners(position, view, document);
        // The tag is set only after binding, so the kind check on a later reuse sees this
        // document.
        updateDocumentView(position, view, document);

        view.setTag(document);

        document.loadXml(context);

        return view;
    }

    protected void setListeners(int position, View view, Document document) {
        // The same handler instances serve the buttons and are also given to the open handler that
        // is attached to the whole row.
        final OnDocumentPurchaseClickHandler purchaseClickHandler = new OnDocumentPurchaseClickHandler(context, this, document, this);
        final OnDocumentDownloadClickHandler downloadClickHandler = new OnDocumentDownloadClickHandler(context, this, document, this);

        view.setOnClickListener(new OnDocumentOpenClickHandler(context, document,
                this, purchaseClickHandler, downloadClickHandler, this, (ImageView)view.findViewById(R.id.logo), 0));
        view.findViewById(R.id.download_button).setOnClickListener(downloadClickHandler);
        view.findViewById(R.id.buy_button).setOnClickListener(purchaseClickHandler);
        view.findViewById(R.id.progressView).setOnClickListener(new OnDocumentStopDownloadClickHandler(context, document, this));
    }

    protected void updateDocumentView(int position, View view, Document document) {
        final ImageView downloadButton = (ImageView) view.findViewById(R.id.download_button);
        final View buyButton = view.findViewById(R.id.buy_button);
        final TextView priceLabel = (TextView) view.findViewById(R.id.price);
        String price = document.getPrice();
        if (priceLabel != null) {
            // An empty price is shown as "...".
            if (TextUtils.isEmpty(price))
                price = "...";
            priceLabel.setText(price);
        }

        // The progress view is hidden first and shown again below only while the document has a
        // download task.
        view.findViewById(R.id.progressView).setVisibility(View.GONE);
        // A recycled row stops following the download of the document it showed before.
        View progress = view.findViewById(R.id.progress_bar);
        Pair<DocumentDownloadTask, DocumentDownloadTask.OnProgressUpdateListener> tracked =
                (Pair<DocumentDownloadTask, DocumentDownloadTask.OnProgressUpdateListener>) progress.getTag();
        // The tag holds the task and listener that trackProgress added on this row's previous
        // bind.
        if (tracked != null) {
            tracked.first.removeListener(tracked.second);
            progress.setTag(null);
        }
        DocumentDownloadTask task = document.getDownloadTask();
        if (task != null) {
            view.findViewById(R.id.progressView).setVisibility(View.VISIBLE);
            trackProgress(view, task);
        } else {
            // For example, client version 2 and server version 3 mean an update is available.
            boolean updateAvailable = document.getVersionClient() < document.getVersionServer();
            String authorisation = PreferenceManager.getDefaultSharedPreferences(context).getString("net.cynelin.pagetoflip.LOGIN", null);
            // Buy shows only if the document has a server purchase id, IabHelper reports no
            // purchase, and no login is stored. It also requires that the document is not a
            // downloaded copy with an update waiting; such a copy goes to the download branch
            // instead.
            if (!TextUtils.isEmpty(document.getPurchaseIdServer()) && !IabHelper.hasPurchaseSync(document.getPurchaseIdServer()) && (!updateAvailable || !document.isDownloaded()) && TextUtils.isEmpty(authorisation)) { //document must be bought and is not purchased yet
                buyButton.setVisibility(View.VISIBLE);
                if (mShowDocumentPrice && priceLabel != null)
                    priceLabel.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
            } else if (document.isDownloaded() && !updateAvailable) {
                buyButton.setVisibility(View.GONE);
                if (priceLabel != null)
                    priceLabel.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
            } else {
                buyButton.setVisibility(View.GONE);
                if (priceLabel != null)
                    priceLabel.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                // Here a downloaded document always has an update waiting, since the
                // downloaded-and-current case was handled above.
                if (document.isDownloaded()) {
                    downloadButton.setImageState(STATE_UPDATED_AND_DOWNLOADED, true);
                } else if (updateAvailable) {
                    downloadButton.setImageState(STATE_UPDATED, true);
                } else {
                    downloadButton.setImageState(STATE_NONE, true);
                }
            }
        }
    }

    private void trackProgress(View view, DocumentDownloadTask task) {
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        final TextView percentage = (TextView) view.findViewById(R.id.perc);

        // One listener per bind; the row keeps it with its task, so that the next bind removes it.
        DocumentDownloadTask.OnProgressUpdateListener listener = new DocumentDownloadTask.OnProgressUpdateListener() {
            @Override
            public void onProgressUpdate(long id, float progress) {
                // Values up to 0.01 leave the bar indeterminate. Above that, 0.456 sets progress
                // 45 by truncation and shows "46%" by rounding.
                if (progress > 0.01) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress((int) (progress * 100));
                    percentage.setText(Math.round(progress * 100) + "%");
                }
            }

            // Finish, error and cancel each hide the bar and call notifyDataSetChanged. The row is
            // then bound again, and updateDocumentView shows the document's new state.
            @Override
            public void onFinished(long id, String zipFile) {
                progressBar.setVisibility(View.INVISIBLE);
                notifyDataSetChanged();
            }

            @Override
            public void onError(long id, Exception e) {
                PageToFlip.onError(e);
                progressBar.setVisibility(View.INVISIBLE);
                // A 403 response gets the subscription message; any other error gets the general
                // download message.
                if(e instanceof HttpResponseException && ((HttpResponseException) e).getResponseCode() == 403)
                    Toast.makeText(view.getContext(), R.string.downloader_subscription_download_error, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(view.getContext(), R.string.browser_download_error_message, Toast.LENGTH_LONG).show();
                notifyDataSetChanged();
            }

            @Override
            public void onCancel(long id) {
                progressBar.setVisibility(View.INVISIBLE);
                notifyDataSetChanged();
            }
        };
        task.addListener(listener);
        // Stored on the same view that updateDocumentView reads through R.id.progress_bar, which
        // is how the next bind finds and removes this listener.
        progressBar.setTag(Pair.create(task, listener));
    }

    private void setBaseValues(View view, Item item, boolean showShadow) {
        final View container = view.findViewById(R.id.container);
        final View buttonContainer = view.findViewById(R.id.button_container);
        final View priceContainer = view.findViewById(R.id.price_container);
        TextView title = (TextView) view.findViewById(R.id.title);
        final ResponsableImageView imageView = (ResponsableImageView) view.findViewById(R.id.logo);
        final View progressBar = view.findViewById(R.id.progressBar1);
        final TextView contentDescription = (TextView) view.findViewById(R.id.description);

        title.setText(item.getTitle());

        // Layouts without a cover image only hide the loading indicator, and the description is
        // left as it was.
        if (imageView == null) {
            progressBar.setVisibility(View.GONE);
        } else {

            imageView.setContentDescription(item.getTitle());
            if (item.getDescription() != null && item.getDescription().length() > 0) {
                contentDescription.setText(item.getDescription());
            } else {
                contentDescription.setText("");
            }
            // A new image's bitmap size is applied in the next pre-draw, after layout has run.
            imageView.setListener(new ResponsableImageView.OnNewImageListener() {
                @Override
                public void onNewImage(final int bitmapWidth, final int bitmapHeight, final int imageViewWidth, final int imageViewHeight) {
                    FinalLayoutUtil.addOnPreDrawListener(imageView, new FinalLayoutUtil.PreDrawListener() {
                        @Override
                        public void onPreDraw() {
                            onCoverPreDraw(imageView, bitmapWidth, bitmapHeight, container, buttonContainer, priceContainer, progressBar);
                        }
                    });
                }
            });
            imageView.setOnSizeListener(new ResponsableImageView.OnSizeListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    // Removed on the first call, so the cover is requested once per size report.
                    // The URL tag below also skips reloading when a reused row gets the same URL.
                    imageView.setOnSizeListener(null);
                    String url;
                    // Network URLs get the view size appended; for example, width 200 and height
                    // 300 give the logo URL followed by /200/300. Other URLs are used as they are.
                    if (URLUtil.isNetworkUrl(item.getLogoUrl())) {
                        url = item.getLogoUrl() + "/" + width + "/" + height;
                    } else {
                        url = item.getLogoUrl();
                    }

                    if (!url.equals(imageView.getTag())) {
                        imageView.setTag(url);
                        // With the shadow flag set, the cover gets a ShadowTransformation;
                        // otherwise it gets a plain ResizeTransformation to the view's size.
                        ResizeTransformation transformation = showShadow ?
                                new ShadowTransformation(width, height, 2) :
                                new ResizeTransformation(width, height);
                        Pablo.with(context).load(url)
                                .transform(transformation)
                                .into(imageView);
                    }
                }
            });
        }
    }

    /**
     * In a LinearLayout a view with weight>0 starts with size 0*0 and is expanded afterwards,
     * so the cover image is resized to its real size here and the other views are expanded manually.
     */
    protected void onCoverPreDraw(ResponsableImageView imageView, int bitmapWidth, int bitmapHeight, View container, View buttonContainer, View priceContainer, View progressBar) {
        final LinearLayout.LayoutParams coverImageParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

        // Weight 0 with the bitmap's pixel size, for example 180 by 260, makes the LinearLayout
        // give the image exactly that size instead of a share of the spare space.
        coverImageParams.weight = 0;
        coverImageParams.width = bitmapWidth;
        coverImageParams.height = bitmapHeight;

        imageView.setLayoutParams(coverImageParams);
        ViewGroup.LayoutParams cp = container.getLayoutParams();
        // The container then wraps the resized image, its views are made visible, and the loading
        // indicator is removed.
        cp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        cp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(cp);
        container.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        if (priceContainer != null)
            priceContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void setFragmentStarter(FragmentStarter fragmentStarter) {
        mFragmentStarter = fragmentStarter;
    }

    public void setActivityProvider(ActivityProvider activityProvider) {
        mActivityProvider = activityProvider;
    }

    public void setDialogFragmentStarter(DialogFragmentStarter dialogFragmentStarter) {
        mDialogFragmentStarter = dialogFragmentStarter;
    }

    @Override
    public int startFragment(Fragment fragment, boolean recordInBackstack) {
        return mFragmentStarter.startFragment(fragment, recordInBackstack);
    }

    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        mDialogFragmentStarter.showDialogFragment(dialogFragment, tag);
    }

    @Override
    public FragmentActivity getActivity() {
        return mActivityProvider.getActivity();
    }

    /**
     * Drawable states for the download button, chosen in updateDocumentView. Checked marks a
     * downloaded document with an update, selected marks an update that is not downloaded, and the
     * empty state marks a plain download.
     */
    private static final int[] STATE_UPDATED_AND_DOWNLOADED = {android.R.attr.state_checked};
    private static final int[] STATE_UPDATED = {android.R.attr.state_selected};
    private static final int[] STATE_NONE = {};
}
