/*
 * Runs a full-text search over a document's pages and lists the pages that have matches as a grid
 * of thumbnails, each with up to five highlighted text snippets. A search starts once both a
 * document and a search text are present, in whichever order they arrive. Each start hands a fresh
 * result map to a new SearchTask thread. The task fills that map on the main thread and calls
 * onSearchFinished, which refreshes the grid and tells the registered OnSearchListener the match
 * count. The fragment is retained across activity recreation, so the query and results survive it.
 */
package net.cynelin.pagetoflip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Pablo;

import java.util.ArrayList;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.DocumentPage;
import net.cynelin.pagetoflip.content.xml.SearchPages;
import net.cynelin.pagetoflip.crypt.CryptUtils;

@SuppressLint("DefaultLocale")
public class SearchFragment extends ThumbnailsFragment implements TextWatcher, SearchTask.OnSearchUpdateListener {

    private static final int MAX_LINES = 5;

    /**
     * Maps a page index to its snippet lines. Only pages with at least one match get an entry, and
     * the grid shows them in ascending page order through keyAt.
     */
    private SparseArray<ArrayList<String>> items = new SparseArray<>();
    private SearchAdapter adapter;
    private SearchPages pages;
    private String searchText;
    private OnSearchListener onSearchListener;

    private int mHighlightColor;

    public SearchFragment() {
        super();
        setRetainInstance(true);
    }

    @Override
    public void onSearchFinished(int matchCount) {
        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (onSearchListener != null)
            onSearchListener.onSearched(searchText, matchCount);
    }

    @Override
    protected View[] getButtons(Context context) {
        return new View[0];
    }

    @Override
    protected View createContentView(Context context, ViewGroup root) {
        // Read here and passed to every SearchTask, which writes it into the snippet markup.
        mHighlightColor = getResources().getColor(R.color.default_highlight);
        return LayoutInflater.from(context).inflate(R.layout.search_fragment_view, root, false);
    }

    public void setDocument(Document document) {
        super.setDocument(document, null);

        // Text entered before the document arrived is searched now.
        if (searchText != null) {
            startSearch();
        }
    }

    public void setSearchText(String text) {
        searchText = text;
        if (mDocument != null)
            startSearch();
    }

    private void startSearch() {
        // Each search gets a new map, so a task still running for an earlier text writes into its
        // own map, which the adapter no longer reads.
        items = new SparseArray<>();

        // Each search runs on its own plain thread, and earlier threads are not stopped.
        new Thread(new SearchTask(this, mHighlightColor, searchText, mDocument, items)).start();
    }

    @Override
    protected void initAdapter() {
        View v = getView();

        if (v != null) {
            mGrid = (GridView) v.findViewById(R.id.grid);
            adapter = new SearchAdapter();

            if (mGrid != null)
                mGrid.setAdapter(adapter);
        }
    }

    @Override
    protected View createSecondMenuView(Context context, ViewGroup root) {
        View searchTextView = LayoutInflater.from(context).inflate(R.layout.searchtextview, root, false);
        EditText t = (EditText) searchTextView.findViewById(R.id.search_text);

        // Puts the current query back when the menu view is recreated.
        if (!TextUtils.isEmpty(searchText))
            t.setText(searchText);

        t.addTextChangedListener(this);

        return searchTextView;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int after, int count) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Emptying the field starts no search, so the previous results stay on screen.
        if (s.length() > 0) {
            setSearchText(s.toString());
        }
    }

    public interface OnSearchListener {
        void onSearched(String searchText, int matchCount);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        onSearchListener = listener;
    }

    protected class SearchAdapter extends ThumbnailsAdapter {
        protected SearchAdapter() {
            super();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = li.inflate(R.layout.search_icon, parent, false);

            // Grid positions are mapped to page indexes. With matches on pages 2 and 7, position 1
            // shows page index 7, labelled 8.
            final int index = items.keyAt(position);

            ImageView im = (ImageView) convertView.findViewById(R.id.ticon_image);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onThumbnailClick(index);
                }
            });

            // Local paths get a file scheme once. mUrl itself is overwritten, so later calls see
            // an absolute URI and skip this.
            if (!Uri.parse(mUrl).isAbsolute()) {
                mUrl = "file://" + mUrl;
            }

            // The document's pass bytes are handed to Pablo along with the page's thumbnail path.
            byte[] token = CryptUtils.getDocumentPassBytes(getActivity(), mDocument);
            DocumentPage p = mDocument.getPage(index);

            if (p != null)
                Pablo.with(getActivity(), token).load(mUrl + '/' + p.getThumbnailUri()).into(im);

            TextView pageNumberView = (TextView) convertView.findViewById(R.id.tSeitenNummer);
            pageNumberView.setText("" + (index + 1));


            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.tText);
            ll.removeAllViews();

            // Always adds MAX_LINES rows, blank ones past the page's snippets. Html.fromHtml
            // renders the strong and font markup built by SearchTask.
            for (int i = 0; i < MAX_LINES; i++) {
                TextView textView = new TextView(getActivity());
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(Color.GRAY);
                textView.setSingleLine();

                String text = "";
                if (items != null && items.get(index) != null && i < items.get(index).size()) {
                    text = items.get(index).get(i);
                }

                Spanned spanned = Html.fromHtml(text);
                textView.setText(spanned);
                ll.addView(textView);
            }

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            if (items != null && position >= 0 && position < items.size())
                return items.get(items.keyAt(position));

            return null;
        }

        @Override
        public int getCount() {
            // Capped at the page count, so the grid never shows more cells than the document has
            // pages.
            return items != null && mDocument != null ? Math.min(items.size(), mDocument.getPageCount()) : 0;
        }
    }

}
