/*
 * Lets the user pick a country from categories loaded for the current zone, then opens a browser
 * screen for that country's category. onCreateView reads the zone preference, listens for
 * preference changes and starts the country loader. onLoadFinished takes the "common" entry out as
 * a fallback, sorts the rest by localized country name, restores the saved choice and enables the
 * next button. On next, the choice is saved. If a fallback exists, a second loader keyed by the
 * chosen item's id decides whether the chosen country or the fallback is opened; otherwise the
 * choice opens at once.
 */
package net.cynelin.pagetoflip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.CategoryLoader;
import net.cynelin.pagetoflip.content.support.SimpleItemLoader;

public class CountryChooserFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ItemList>, AdapterView.OnItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Zone preference, read as an int with default 0 and used as the style filter of the country
     * query.
     */
    public static final String PREFS_ZONE_KEY = "PREFS_ZONE_KEY";
    /**
     * Title of the country confirmed with the next button; it is used to preselect that country on
     * later loads.
     */
    public static final String PREFS_DOCUMENTS_COUNTRY_CODE_KEY = "PREFS_DOCUMENTS_COUNTRY_CODE_KEY";
    /**
     * Title of the country that was actually opened, which may be the fallback rather than the
     * chosen one.
     */
    public static final String PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY = "PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY";
    /**
     * Title of the entry that is kept as mFallBack instead of being listed as a country.
     */
    private static final String COMMON_CATEGORY = "common";
    @BindView(R.id.country_list)
    ListView mListView;
    @BindView(R.id.next)
    ImageView mNextButton;
    /**
     * Last tapped or restored country; null until one is known, and reset when a reload no longer
     * contains it.
     */
    Item mCurrentItem;
    /**
     * Only assigned when a load contains the "common" entry; while it is null, next opens the
     * choice without the second loader.
     */
    Item mFallBack;
    /**
     * Saved in onCreateView because the adapter inflates its rows with it.
     */
    LayoutInflater mInflater;
    /**
     * Reads mCountries on every call, so assigning a new list and calling notifyDataSetChanged is
     * enough to refresh the view.
     */
    BaseAdapter mCountryAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return mCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mCountries.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // A recycled row is reused as is; the row layout's root must be a TextView because
                // of the cast below.
                convertView = mInflater.inflate(R.layout.country_chooser_item, parent, false);
            }
            Item item = mCountries.get(position);
            ((TextView) convertView).setText(new Locale("", item.getTitle()).getDisplayCountry());
            return convertView;
        }
    };
    private int mZone;
    Collator mCollator = Collator.getInstance();
    /**
     * Orders by the displayed name rather than the code, so the list reads alphabetically in the
     * user's language.
     */
    Comparator<? super Item> mCountryComparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            return mCollator.compare(
                    new Locale("", lhs.getTitle()).getDisplayCountry(),
                    new Locale("", rhs.getTitle()).getDisplayCountry());
        }
    };

    /**
     * Empty until the first load, so the adapter reports zero rows.
     */
    ItemList mCountries = new ItemList();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        View contentView = inflater.inflate(R.layout.country_chooser_fragment, container, false);
        ButterKnife.bind(this, contentView);
        mListView.setAdapter(mCountryAdapter);
        mListView.setOnItemClickListener(this);
        // Must be read before the loader starts, since onCreateLoader builds its query from mZone.
        mZone = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(PREFS_ZONE_KEY, 0);
        // Stays disabled until a non-empty country list arrives.
        mNextButton.setEnabled(false);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        getLoaderManager().restartLoader(R.id.loader_id_category_all_countries, null, this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the loader and the preference listener with the view, so no later result or zone
        // change reaches the unbound views.
        getLoaderManager().destroyLoader(R.id.loader_id_category_all_countries);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public Loader<ItemList> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<ItemList> loader;
        if (id == R.id.loader_id_category_all_countries) {
            // Matches the zone's countries plus the fallback row, e.g. zone 2 gives the arguments
            // {"2", "common"}.
            String selection = "style = ? OR title = ?";
            String[] selectionArgs = new String[]{String.valueOf(mZone), COMMON_CATEGORY};
            loader = new CategoryLoader(getActivity(), 0, selection, selectionArgs, null);
        } else {
            // Any other id builds an item loader for mCurrentItem, which must be non-null here;
            // onNextClick sets it before starting this loader.
            loader = new SimpleItemLoader(getActivity(), mCurrentItem.getId());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ItemList> loader, ItemList items) {
        if(loader.getId() == R.id.loader_id_category_all_countries) {
            // If several entries are titled "common", the last one wins.
            for (Item item : items) {
                if (COMMON_CATEGORY.equals(item.getTitle())) {
                    mFallBack = item;
                }
            }
            if (null != mFallBack) {
                items.remove(mFallBack);
            }
            // Sorts the loader's own list in place, which then becomes mCountries.
            Collections.sort(items, mCountryComparator);
            mCountries = items;
            mCountryAdapter.notifyDataSetChanged();
            // A choice from an earlier list is dropped; the saved country is looked up again below.
            if (!items.contains(mCurrentItem)) {
                mCurrentItem = null;
            }
            // A saved country that appears in the new list overrides the kept choice.
            String oldKey = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREFS_DOCUMENTS_COUNTRY_CODE_KEY, null);
            if (null != oldKey) {
                for (Item item : items) {
                    if (oldKey.equals(item.getTitle())) {
                        mCurrentItem = item;
                    }
                }
            }
            if (mCountries.size() > 0) {
                // indexOf gives -1 when no country is chosen, so Math.max checks row 0; e.g. no
                // saved code and no tap checks the first country.
                mListView.setItemChecked(Math.max(mCountries.indexOf(mCurrentItem), 0), true);
                mNextButton.animate().alpha(1).start();
                mNextButton.setEnabled(true);
            } else {
                mNextButton.animate().alpha(0.5f).start();
                mNextButton.setEnabled(false);
            }
        }else{
            // An empty or null item list for the chosen country sends the user to the fallback
            // instead.
            if(items == null || items.size() == 0){
                startCountry(mFallBack);
            }else{
                startCountry(mCurrentItem);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ItemList> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCurrentItem = (Item) mCountryAdapter.getItem(position);
    }

    @OnClick(R.id.next)
    @Nullable
    public void onNextClick() {
        // Without a tap or restored choice, the checked row is used, which onLoadFinished sets to
        // row 0 at the least.
        if (null == mCurrentItem) {
            mCurrentItem = (Item) mCountryAdapter.getItem(mListView.getCheckedItemPosition());
        }
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREFS_DOCUMENTS_COUNTRY_CODE_KEY, mCurrentItem.getTitle()).apply();
        // With no fallback there is nothing to fall back to, so the chosen country opens without
        // checking its items.
        if(mFallBack == null) {
            startCountry(mCurrentItem);
        }else{
            getLoaderManager().restartLoader(R.id.loader_id_items, null, this);
        }
    }

    private void startCountry(final Item item) {
        // Posting defers the fragment transactions, which are not allowed while a loader callback
        // such as onLoadFinished runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clears the whole back stack before the overlay fragment is removed and the
                // browser screen is shown.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.hideAllOverlay);
                // commitAllowingStateLoss lets the removal go through even after the activity's
                // state has been saved.
                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY, item.getTitle()).apply();
                new GenerateDefaultLanguageReceiver().onReceive(getActivity(), null);
                final BrowserFragment browserFragment = (BrowserFragment) BrowserFragment
                        .instantiate(getActivity(),
                                BrowserFragment.class.getName());
                browserFragment.setCategoryId(item.getId());
                // The browser fragment is started with the id_home integer as its tag, not added
                // to the back stack.
                startFragment(browserFragment, false, "" + getActivity().getResources().getInteger(R.integer.id_home));
            }
        });

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a zone change reloads the list; other keys are ignored.
        if (PREFS_ZONE_KEY.equals(key)) {
            mZone = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(PREFS_ZONE_KEY, 0);
            getLoaderManager().restartLoader(R.id.loader_id_category_all_countries, null, this);
        }
    }

    @Override
    public boolean onBackPressed() {
        // When this fragment is tagged "isBase", back closes the activity; false is returned in
        // both cases.
        if ("isBase".equals(getTag())) {
            getActivity().finish();
        }
        return false;
    }
}
