/*
 * Shows a category's documents and subcategories in a grid, loaded through a restartable loader
 * that filters by the enabled languages and sorts documents first. The adapter lives as long as
 * the fragment and gets its click collaborators on every resume. The content view can be kept
 * across view recreation. Download events refresh the adapter, while language preference changes
 * restart the loader. A sync error shows a dialog when the grid is empty. An activity result for a
 * document either requests its file size or records a download dialog that onResume shows.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import javax.inject.Inject;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.SimpleItemLoader;
import net.cynelin.pagetoflip.layout.SimpleAdapterView;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;
import net.cynelin.pagetoflip.settings.LanguageSettings;

public class BrowserFragment extends BaseFragment implements DocumentDownloadManager.OnDownloadStatusListener, DialogInterface.OnClickListener, FragmentStarter,
		ActivityProvider, DialogFragmentStarter, LoaderManager.LoaderCallbacks<ItemList>, DocumentFileSizeTask.OnFileSizeListener,
		SharedPreferences.OnSharedPreferenceChangeListener, SyncTaskQueue.OnErrorSyncListener {

	public static final String SAVE_STATE_CATEGORY_ID = "SAVE_STATE_CATEGORY_ID";

	/**
	 * This is filled by the application's inject call in onCreate, and createAdapter reads it.
	 */
	@Inject
	BrowserComponentProvider mBrowserComponentProvider;

	protected SimpleAdapterView mGridView;
	protected ImageView mBackground;
	protected ImageView mEmptyPlaceholder;
	protected long mCategoryId;
	protected View mContentView;
	protected CategoryDocumentAdapter mAdapter;
	protected int mBackgroundResId;
	protected int mEmptyPlaceholderResId;
	/**
	 * Integer.MIN_VALUE means no margin was set, so the placeholder keeps the height from its
	 * layout.
	 */
	protected int mMarginTop = Integer.MIN_VALUE;
	protected View mPlaceHolder;
	protected View spinner;
	protected Context mContext;
	/**
	 * When true, onDestroyView drops the content view so the next onCreateView inflates a fresh
	 * one. When false, the old view is detached and reused.
	 */
	protected boolean mRefreshOnRotationChange = true;
	protected SharedPreferences prefs;
	/**
	 * This is a pending dialog recorded in onActivityResult. onResume shows it only when the
	 * class, tag and arguments are all set, then clears them.
	 */
	protected String storedDialogClass;
	protected String storedTag;
	protected Bundle storedArguments;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This restores the id saved in onSaveInstanceState, replacing any id lost when the
		// fragment was recreated.
		if (savedInstanceState != null) {
			mCategoryId = savedInstanceState.getLong(SAVE_STATE_CATEGORY_ID);
		}

        ((Application) getActivity().getApplication()).inject(this);

		// Injection above must run first, because createAdapter uses mBrowserComponentProvider.
		// The adapter is built once per fragment instance.
		createAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		mContext = getActivity().getApplicationContext();

		if (mContentView == null) {
			mContentView = createInnerView(inflater, container);
		} else {
			// remove it from old container if present; a destroyed view has left it already
			ViewGroup viewGroup = (ViewGroup) mContentView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(mContentView);
			}
		}
		mGridView = (SimpleAdapterView) mContentView.findViewById(R.id.GridView01);
		mBackground = (ImageView) mContentView.findViewById(R.id.background);
		if (mBackgroundResId > 0) {
			mBackground.setImageResource(mBackgroundResId);
		}
		mEmptyPlaceholder = (ImageView) mContentView.findViewById(R.id.empty_placeholder);
		if (mEmptyPlaceholderResId > 0) {
			mEmptyPlaceholder.setImageResource(mEmptyPlaceholderResId);
		}
		mPlaceHolder = mContentView.findViewById(R.id.placeholder);
		if (mMarginTop > Integer.MIN_VALUE) {
			ViewGroup.LayoutParams lp = mPlaceHolder.getLayoutParams();
			lp.height = mMarginTop;
			mPlaceHolder.setLayoutParams(lp);
		}
		spinner = mContentView.findViewById(R.id.progressBar1);
		// The spinner stays visible until updateView receives loaded items, or until onFileSize
		// hides it.
		spinner.setVisibility(View.VISIBLE);

		mGridView.setAdapter(mAdapter);

		// onResume and onPause register and unregister on this instance, so they rely on the view
		// having been created.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return mContentView;
	}

	protected void createAdapter(Context context) {
		if (mAdapter == null) {
			mAdapter = mBrowserComponentProvider.createAdapter(context, mCategoryId, getArguments());
		}
	}

	protected View createInnerView(LayoutInflater inflater, ViewGroup container) {
		return mBrowserComponentProvider.createInnerView(inflater, container, mCategoryId);
	}

	public void setCategoryId(long categoryId) {
		this.mCategoryId = categoryId;
		// Before the adapter exists only the id is stored, and the load happens on resume.
		// Afterwards the loader restarts with the new id.
		if (mAdapter != null) {
			// restart all adapter related information
			loadInBackground();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// call this before loading items
		DocumentDownloadManager.getInstance().setOnDownloadStatusListener(this);
		SyncTaskQueue.getInstance().setOnErrorSyncListener(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Items are reloaded on every resume, so changes made while paused show up.
		loadInBackground();

		// The dialog is shown here rather than in onActivityResult, which runs before onResume
		// while fragment transactions are not yet allowed.
		if (storedDialogClass != null && storedArguments != null && storedTag != null) {
			DialogFragment dialogFragment = (DialogFragment) Fragment.instantiate(mContext, storedDialogClass, storedArguments);
			showDialogFragment(dialogFragment, storedTag);
			storedDialogClass = null;
			storedArguments = null;
			storedTag = null;
		}

		// The collaborators are re-set on every resume, tying the adapter's click handling to this
		// fragment.
		mAdapter.setFragmentStarter(this);
		mAdapter.setActivityProvider(this);
		mAdapter.setDialogFragmentStarter(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		SyncTaskQueue.getInstance().setOnErrorSyncListener(null);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The loader's SQL filter is built from the enabled languages, so a change needs a fresh
		// load.
		if (LanguageSettings.PREFS_KEY_ENABLED_LANGUAGES.equals(key)) {
			loadInBackground();
		}
	}

	protected void loadInBackground() {
		if (getActivity() != null) {
			// restartLoader with id 0 discards any previous load and calls onCreateLoader with the
			// current mCategoryId. The call is skipped while detached from an activity.
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	protected void updateView(ItemList items) {
		mAdapter.changeItems(items);
        spinner.setVisibility(View.GONE);
		if (mEmptyPlaceholder != null) {
			// The empty placeholder is visible only when the loaded list has no items.
			mEmptyPlaceholder.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onDownloadStarted(long id) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDownloadFinished(long id) {

	}

	@Override
	public void onDownloadCancelled(long id) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every button of a dialog that uses this listener opens MyDocumentsFragment.
		startFragment(new MyDocumentsFragment(), true);
	}

	@Override
	public void showDialogFragment(DialogFragment fragment, String tag) {
		fragment.show(getFragmentManager(), tag);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// refresh adapter to update state of downloading document
			mAdapter.notifyDataSetChanged();

			// The request code is looked up as an adapter item id; BrowserPurchaseDialogFragment
			// passes the document id, cast to int, when it starts a purchase.
			final Item item = mAdapter.getItemForId(requestCode);
			if (item != null && item instanceof Document) {
                if (((Document) item).isDownloaded()) {
                    // The spinner stays on until onFileSize reports back.
                    spinner.setVisibility(View.VISIBLE);
                    // The auth value is null when nothing is stored under that key.
                    String auth = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
                    ((Document) item).getFileSize(mContext, auth, this);
                } else {
                    // For a document not yet downloaded, the download dialog is recorded and shown
                    // by onResume.
                    Bundle args = new Bundle();
                    args.putParcelable(Document.KEY, item);
                    storedDialogClass = DownloadDialogFragment.class.getName();
                    storedArguments = args;
                    storedTag = "DIALOG_DOWNLOAD";
                }
			}
		}
	}

	@Override
	public Loader<ItemList> onCreateLoader(int id, Bundle args) {
		return createDefaultLoader(getActivity(), mCategoryId);
	}

	public static Loader<ItemList> createDefaultLoader(Context context, long categoryId) {
		// A null array means no language filter, so arg stays null.
		final String[] enabledLocalesString = LanguageSettings.getEnabledLanguages(context);
		String arg = null;
		if (enabledLocalesString != null) {
			arg = "language IN ( ";
			for (String locale : enabledLocalesString) {
				if (!TextUtils.isEmpty(locale)) {
					// quotes are doubled so the value stays a single SQL literal
					arg = arg + " '" + locale.replace("'", "''") + "', ";
				}
			}
			// The trailing '' closes the list after the last comma and also matches an empty
			// language. For example, enabled en and de give "language IN (  'en',  'de',  '' ) ",
			// and an empty array gives "language IN (  '' ) ".
			arg = arg + " '' ) ";
		}
		return new SimpleItemLoader(context, categoryId, new DocumentsFirstComparator(), arg, arg);
	}

	@Override
	public void onLoadFinished(Loader<ItemList> loader, ItemList data) {
		updateView(data);
	}

	@Override
	public void onLoaderReset(Loader<ItemList> loader) {
	}

	public void setEmptyPlaceholderResourceId(int resId) {
		mEmptyPlaceholderResId = resId;
		if (mEmptyPlaceholder != null) {
			mEmptyPlaceholder.setImageResource(resId);
		}
	}

	public void setBackground(int resId) {
		mBackgroundResId = resId;
		if (mBackground != null) {
			mBackground.setImageResource(resId);
		}
	}

	public void setMarginTop(int margin) {
		mMarginTop = margin;
		if (mPlaceHolder != null) {
			ViewGroup.LayoutParams lp = mPlaceHolder.getLayoutParams();
			lp.height = mMarginTop;
			mPlaceHolder.setLayoutParams(lp);
		}
	}

	public void setRefreshOnRotationChange(boolean refreshOnRotationChange) {
		mRefreshOnRotationChange = refreshOnRotationChange;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mRefreshOnRotationChange) {
			// Clearing the view forces re-inflation. Otherwise it is reused and detached from its
			// old parent in onCreateView.
			mContentView = null;
		}
	}

    @Override
    public void onFileSize(int fileSize) {
        // This only hides the spinner shown in onActivityResult.
        spinner.setVisibility(View.GONE);
    }

    @Override
	public void onError(final Throwable throwable) {
		PageToFlip.onError(throwable);
		// The callback may arrive off the main thread, so the UI work is posted to it. The dialog
		// appears only when nothing is shown yet, so visible content is not interrupted.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter.getCount() == 0) {
					SyncErrorDialogFragment fragment = (SyncErrorDialogFragment) SyncErrorDialogFragment.instantiate(getActivity(), SyncErrorDialogFragment.class.getName());
					fragment.show(getFragmentManager(), SyncErrorDialogFragment.class.getName());
				}
			}
		});
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate reads this back so the grid reopens on the same category.
        outState.putLong(SAVE_STATE_CATEGORY_ID, mCategoryId);
        super.onSaveInstanceState(outState);
    }
}
