/*
 * Shows the user's documents in a table and keeps that list current. On each resume it registers
 * itself for download events and loads the documents through loader id 1. The query keeps
 * downloaded documents plus any ids that the download manager reports, and drops private ones when
 * no login preference is stored. The sort column comes from the dropdown and the direction from a
 * toggle button; any change to either restarts the loader with an order string built from both.
 * Results and download start or cancel events are pushed into the adapter, and an empty-list view
 * appears when nothing is returned.
 */
package net.cynelin.pagetoflip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.DocumentLoader;
import net.cynelin.pagetoflip.layout.DropDownView;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;

public class MyDocumentsFragment extends BaseFragment implements
        DocumentDownloadManager.OnDownloadStatusListener,
        DialogFragmentStarter,
        ActivityProvider,
        LoaderManager.LoaderCallbacks<ItemList>,
        DropDownView.ItemChangeListener {

    private MyDocumentsTableAdapter mAdapter;


    @BindView(R.id.tableView) protected MyDocumentsTable mTableView;
    @BindView(R.id.no_documents) protected View noDocumentsView;

    @BindView(R.id.sort_order_button) protected ImageView mSortOrderButton;
    @BindView(R.id.sort_order_dropdown) protected DropDownView mSortOrderDropDown;
    /**
     * Defaults match the fallback order "title ASC" that onCreateLoader uses when no args are
     * given.
     */
    String mDirection = "ASC";
    String mOrder = "title";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View innerView = inflater.inflate(R.layout.my_documents, container, false);
        ButterKnife.bind(this, innerView);

        mAdapter = new MyDocumentsTableAdapter(getActivity());
        mAdapter.setDialogFragmentStarter(this);
        mAdapter.setActivityProvider(this);
        mTableView.setAdapter(mAdapter);

        mSortOrderButton.setSelected(true);
        mSortOrderDropDown.setItemChangeListener(this);
        ArrayList<MyDocumentsSortOrderItem> spinnerArray = new ArrayList<>();
        // The second argument is a column name that ends up verbatim in the SQL order clause.
        spinnerArray.add(new MyDocumentsSortOrderItem(getString(R.string.mydocuments_sortorder_title), "title"));
        spinnerArray.add(new MyDocumentsSortOrderItem(getString(R.string.mydocuments_sortorder_date), "downloaded_date"));
        spinnerArray.add(new MyDocumentsSortOrderItem(getString(R.string.mydocuments_sortorder_size), "filesize"));

        DropDownView.Adapter spinnerArrayAdapter = new DropDownView.Adapter(getActivity(), R.layout.my_documents_sortorder_spinner_item, R.id.text, spinnerArray);
        mSortOrderDropDown.setAdapter(spinnerArrayAdapter);

        return innerView;
    }

    @Override
    public void onResume() {
        super.onResume();

        DocumentDownloadManager.getInstance().setOnDownloadStatusListener(this);
        loadInBackground();
    }

    protected void loadInBackground() {
        // initLoader reuses an existing loader with id 1 and its last args, so a resume after a
        // sort change keeps that order.
        getLoaderManager().initLoader(1, null, this);
    }

    protected void changeSortOrder() {
        Bundle args = new Bundle();
        // For example, the date column sorted descending gives "downloaded_date DESC".
        args.putString("order", mOrder + " " + mDirection);
        // restartLoader drops the current loader and calls onCreateLoader again with the new args.
        getLoaderManager().restartLoader(1, args, this);
    }

    protected void updateView(ItemList documents) {
        mAdapter.changeDocuments(documents);

        // A null or empty result shows the no-documents view.
        if(documents != null && documents.size() > 0)
            noDocumentsView.setVisibility(View.GONE);
        else
            noDocumentsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadStarted(long id) {
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing is refreshed here; the list changes on the next load.
     */
    @Override
    public void onDownloadFinished(long id) {

    }

    @Override
    public void onDownloadCancelled(long id) {
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getFragmentManager(), tag);
    }

    @Override
    public Loader<ItemList> onCreateLoader(int id, Bundle args) {

        // This gives "downloaded != 0".
        String selection = String.format("%s != %s", "downloaded", 0);
        // With ids 4 and 7 the selection becomes "downloaded != 0 OR _id IN (4,7) ", so documents
        // that are still downloading are listed too.
        Object[] ids = DocumentDownloadManager.getIds().toArray();
        if (ids.length > 0) {
            selection += " OR _id IN (";
            for (int i = 0; i < ids.length; i++) {
                if (i > 0)
                    selection += ",";
                selection += ids[i];
            }
            selection += ") ";
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only the presence of the key counts as a login; its value is not read.
        boolean isLogin = preferences.contains("net.cynelin.pagetoflip.LOGIN");
        if(!isLogin) {
            // The parentheses are needed because AND binds tighter than OR; without them the
            // private filter would apply only to the IN part.
            selection = "(" + selection + ") AND access_level != 'PRIVATE' ";
        }

        String order = "title ASC";
        if(args != null)
            order = args.getString("order", order);

        // The values are inlined in the selection, so no selection args are passed.
        return new DocumentLoader(getActivity(), selection, null, order);
    }

    @Override
    public void onLoadFinished(Loader<ItemList> itemListLoader, ItemList itemList) {
        updateView(itemList);
    }

    @Override
    public void onLoaderReset(Loader<ItemList> itemListLoader) {

    }

    @OnClick(R.id.sort_order_button)
    void onSortOrderClick() {
        // Any value other than "ASC" switches back to ascending.
        if("ASC".equals(mDirection)) {
            mDirection = "DESC";
        }
        else {
            mDirection = "ASC";
        }
        changeSortOrder();
    }

    @Override
    public void onItemChange(Object item) {
        // The item must be a MyDocumentsSortOrderItem; any other type throws ClassCastException.
        mOrder = ((MyDocumentsSortOrderItem)item).key;
        changeSortOrder();
    }
}
