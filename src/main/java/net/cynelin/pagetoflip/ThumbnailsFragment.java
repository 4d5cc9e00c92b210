/*
 * Shows the pages of a Document as a grid of two-page spreads inside an overlay, marks the pages
 * currently open, and reports a tapped page to a listener. The host calls setDocument first, which
 * fixes the document and the marked pages; onActivityCreated then resolves the thumbnail base
 * address and builds the adapter. The inner adapter maps each grid row to a left and a right page.
 * It loads each thumbnail through Pablo with the document's pass bytes and scales them with one
 * width transformation shared by all rows.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Pablo;
import com.squareup.picasso.Transformation;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.layout.FixWidthTransformation;
import net.cynelin.pagetoflip.menu.OverlayContentFragment;

public class ThumbnailsFragment extends OverlayContentFragment {

    private OnThumbnailClickListener mListener;
    protected GridView mGrid;
    protected Document mDocument;
    protected String mUrl;
    /**
     * One flag per page, true for the pages passed to setDocument as current; the empty default
     * keeps the scroll loop and marker lookup working before a document is set.
     */
    protected boolean[] mSelected = new boolean[0];


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a document mUrl stays null, but the adapter then reports zero rows, so no
        // thumbnail URL is ever built from it.
        if (mDocument != null) {
            mUrl = mDocument.getBaseUri(getActivity());
        }
        initAdapter();
    }

    protected void initAdapter() {
        View view = getView();
        if (view != null) {
            mGrid = (GridView) view.findViewById(R.id.grid);
            if (mGrid != null) {
                mGrid.setAdapter(new ThumbnailsAdapter());
                // Walks backwards so the scroll target is the highest marked page. Page i sits in
                // row (i + 1) / 2 because row 0 holds only page 0 on its right side: page 0 gives
                // row 0, pages 1 and 2 give row 1, page 3 gives row 2.
                for (int i = mSelected.length - 1; i >= 0; i--) {
                    if (mSelected[i]) {
                        final int selectedPosition = (i + 1) / 2;
                        // The scroll is posted with a 100 ms delay rather than run at once, so it
                        // happens after the adapter has just been set and this call has returned.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mGrid.smoothScrollToPosition(selectedPosition);
                            }
                        }, 100);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each grid row is one spread of two page cells; row r shows page 2r - 1 on the left and page
     * 2r on the right.
     */
    protected class ThumbnailsAdapter extends BaseAdapter {
        /**
         * Shared by every cell and created once, on the first load where a row has a width; later
         * loads reuse it even if the row width changes.
         */
        Transformation transformation;

        private void initView(View convertView, final int position) {
            // Turns a bare path into a file URL; the prefix is written back into mUrl, so once the
            // result is accepted as valid, later rows skip this step.
            if (!URLUtil.isValidUrl(mUrl)) {
                mUrl = "file://" + mUrl;
            }
            // Example: row 0 gives -1 and 0, so its left cell is hidden; row 2 gives 3 and 4.
            final int leftPageIndex = position * 2 - 1;
            final int rightPageIndex = leftPageIndex + 1;

            final ViewHolder holder = (ViewHolder) convertView.getTag();

            initPage(leftPageIndex, convertView, holder.left, holder.page_left, holder.thumb_left, holder.marker_left);
            initPage(rightPageIndex, convertView, holder.right, holder.page_right, holder.thumb_right, holder.marker_right);
        }

        private void initPage(final int index, final View baseContainer, View container, TextView indexTextView, final ImageView thumbnail, ImageView marker) {
            // Out-of-range indices hide the cell with INVISIBLE, not GONE, so the other page keeps
            // its side of the row, e.g. the left cell of row 0, or the right cell of the last row
            // when the page count is even.
            if (index >= 0 && index < mDocument.getPageCount()) {
                container.setVisibility(View.VISIBLE);
                // Clears any thumbnail left over from a recycled row before the new one loads.
                thumbnail.setImageDrawable(null);
                thumbnail.setContentDescription("Page: " + (index + 1));
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThumbnailClick(index);
                    }
                });
                // Labels are 1-based while index is 0-based.
                indexTextView.setText("" + (index + 1));

                marker.setVisibility(getVisibilityOf(index));

                // The thumbnail address is the base URL and the page's thumbnail path joined with
                // a slash.
                String url = mUrl + "/" + mDocument.getPage(index).getThumbnailUri();
                loadBitmap(baseContainer, thumbnail, url);
            } else {
                container.setVisibility(View.INVISIBLE);
            }
        }

        private void loadBitmap(final View baseContainer, final ImageView thumbnail, final String url) {
            if (transformation == null) {
                // Each page takes half the row, e.g. a 720 px row gives a 360 px thumbnail width.
                if (baseContainer.getWidth() > 0) {
                    int width = baseContainer.getWidth() / 2;
                    transformation = new FixWidthTransformation(width);
                } else { // view not visible yet => wait until drawn
                    // The row is not laid out yet, so the load is retried just before it is drawn;
                    // the listener removes itself first so each registration fires only once.
                    baseContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            baseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                            loadBitmap(baseContainer, thumbnail, url);
                            return true;
                        }
                    });
                }
            }
            // Until the transformation exists nothing is loaded here; the pre-draw retry does the
            // load instead.
            if (transformation != null && url != null && thumbnail != null) {
                // Pass bytes for the document are fetched on every load and handed to Pablo along
                // with the URL.
                byte[] passBytes = CryptUtils.getDocumentPassBytes(getActivity(), mDocument);
                Pablo.with(getActivity(), passBytes).load(url).transform(transformation).into(thumbnail);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated, and their child views are looked up once into a
            // ViewHolder kept as the tag; recycled rows reuse it and are just rebound by initView.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.thumb_icon, parent, false);

                final ViewHolder holder = new ViewHolder();
                holder.left = convertView.findViewById(R.id.left);
                holder.right = convertView.findViewById(R.id.right);

                holder.thumb_left = (ImageView) convertView.findViewById(R.id.ticon_imageLeft);
                holder.thumb_right = (ImageView) convertView.findViewById(R.id.ticon_imageRight);

                holder.page_left = (TextView)convertView.findViewById(R.id.tSeitenNummerLeft);
                holder.page_right = (TextView)convertView.findViewById(R.id.tSeitenNummerRight);

                holder.marker_left = (ImageView)convertView.findViewById(R.id.ticon_markerLeft);
                holder.marker_right = (ImageView)convertView.findViewById(R.id.ticon_markerRight);

                convertView.setTag(holder);
            }
            initView(convertView, position);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return mDocument == null ? null : mDocument.getPage(position);
        }

        @Override
        public int getCount() {
            // Enough rows for page 0 alone plus the pairs after it: 5 pages give 3 rows (0, 1-2,
            // 3-4); 4 pages also give 3, with an empty right cell in the last row.
            return mDocument == null ? 0 : mDocument.getPageCount() / 2 + 1;
        }

        private class ViewHolder {
            public View left;
            public View right;
            public ImageView thumb_left;
            public ImageView thumb_right;
            public TextView page_left;
            public TextView page_right;
            public ImageView marker_left;
            public ImageView marker_right;
        }

        private int getVisibilityOf(int index) {
            // Shows the marker only for pages flagged in mSelected; an index outside the array
            // counts as unmarked.
            return (index >= 0 && index < mSelected.length && mSelected[index] ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Does nothing without a listener; otherwise reports the 0-based page, then triggers the
     * activity's back handling.
     */
    protected void onThumbnailClick(int page) {
        if (mListener != null) {
            mListener.onThumbnailClick(page);
            getActivity().onBackPressed();
        }
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener) {
        mListener = listener;
    }


    @Override
    protected View[] getButtons(Context context) {
        // This overlay adds no buttons.
        return new View[0];
    }

    @Override
    protected View createContentView(Context context, ViewGroup container) {
        return LayoutInflater.from(context).inflate(R.layout.thumbnails, container, false);
    }

    /**
     * Replaces the marked pages with a fresh array sized to the document. Each entry of
     * currentPages must be a 0-based index below the page count, or ArrayIndexOutOfBoundsException
     * is thrown; null leaves all pages unmarked. Call it before onActivityCreated so the base URL
     * gets resolved.
     */
    public void setDocument(Document document, int[] currentPages) {
        mDocument = document;
        mSelected = new boolean[mDocument.getPageCount()];
        if (currentPages != null) {
            for (int page : currentPages) {
                mSelected[page] = true;
            }
        }
    }

    public interface OnThumbnailClickListener {
        void onThumbnailClick(int page);
    }

}
