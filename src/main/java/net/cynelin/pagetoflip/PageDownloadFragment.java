/*
 * Lets the user pick pages from the thumbnail grid and fetch them as PDF. Thumbnail taps flip
 * entries in the inherited mSelected array, and the select-all and download buttons built in
 * getButtons work on that same array. A download first passes the storage permission check,
 * possibly through PermissionDialogFragment and onRequestPermissionsResult. It then runs on an
 * AsyncTask that copies or downloads the whole PDF, fetches one page's PDF, or asks for a
 * server-merged set of pages. Merge progress and errors come back through the DownloadPDFHelper
 * listener methods, which post their dialog work to the main thread.
 */
package net.cynelin.pagetoflip;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.cynelin.pagetoflip.network.DownloadPDFHelper;

public class PageDownloadFragment extends ThumbnailsFragment implements DownloadPDFHelper.OnLoadingListener{
	

	/**
	 * Values of mCurrentState, recording what the select-all button did last so the next tap does
	 * the opposite.
	 */
	private static final int STATE_SELECT_NONE = 0;
	private static final int STATE_SELECT_ALL = 1;

	private ImageView downloadButton;
	private ImageView selectAllButton;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	private int mCurrentState = STATE_SELECT_NONE;
	/**
	 * Handler on the main looper, so the load callbacks below show and cancel dialogs on the UI
	 * thread whichever thread calls them.
	 */
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onClick(View v) {
		if(v == selectAllButton){
			toggleSelectAll();
		}else if(v == downloadButton){
			// The download button is marked selected only while at least one page is selected, so
			// taps on it otherwise do nothing.
			if(downloadButton.isSelected()){
				startDownload();
			}
		}else{
			super.onClick(v);
		}
	}

	/* Helper Methods
	 -----------------------------------------------------------------------------------------------------------------------------------------------*/

	private void toggleSelectAll(){
		// The first tap selects every page and the next clears them all.
		if(mCurrentState == STATE_SELECT_NONE){
			selectAll(true);
			mCurrentState = STATE_SELECT_ALL;
		}else{
			selectAll(false);
			mCurrentState = STATE_SELECT_NONE;
		}
	}

	private void selectAll(boolean selected) {
		// Overwrites every entry, then refreshes the grid so the thumbnails redraw, and enables or
		// disables downloading to match.
		Arrays.fill(mSelected, selected);
		((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
		downloadButton.setSelected(isMinOneSelected());
	}

	/**
	 * True only when every page is selected; an empty array also yields true.
	 */
	protected boolean allSelected() {
		for(boolean s : mSelected)
			if(!s)
				return false;
		return true;
	}

	/**
	 * Returns the index of the single selected page, or -1 when none or more than one is selected.
	 * For example, [false, true, false] gives 1, while [true, false, true] returns -1 as soon as
	 * the second hit at index 2 is reached.
	 */
	protected int oneSelected() {
		int sel = -1;
		for(int i = 0; i < mSelected.length; ++i) {
			if (mSelected[i]) {
				if (sel > -1) {
					return -1;
				}
				sel = i;
			}
		}
		return sel;
	}


	@TargetApi(Build.VERSION_CODES.M)
	private void startDownload(){
		// Below Android 6.0 the storage permission is granted at install time, so only newer
		// versions need the runtime check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			explainPermission();
		}else{
			startDownloadWithPermission();
		}
	}

	private void explainPermission() {
		// When the system says a rationale should be shown, an explanation dialog targeted at this
		// fragment comes first and its OK button issues the request. Otherwise the request goes
		// out directly. Either way the answer arrives in onRequestPermissionsResult.
		if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			DialogFragment dialogFragment = (DialogFragment) DialogFragment.instantiate(getActivity(), PermissionDialogFragment.class.getName());
			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), "PermissionDialogFragment");
		}else{
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Walks both arrays only up to the shorter length and starts the download only for a
		// granted storage permission; a denial leaves the screen as it is.
		for(int i = 0; i < permissions.length && i < grantResults.length ; i++){
			if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])){
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
					startDownloadWithPermission();
				}
			}
		}
	}

	private void startDownloadWithPermission() {
		// The work runs off the UI thread, with a blocking, non-cancelable progress dialog around
		// it. That dialog is the task's own field and is separate from the fragment's
		// mProgressDialog used for merging.
		new AsyncTask<Void, Integer, Void>(){
			private ProgressDialog mProgressDialog;
			// Set when nothing could be downloaded; the screen then stays.
			private boolean mRefused;

			@Override
			protected void onPreExecute() {
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.common_loading_progress), true, false);
			}

			@Override
			protected Void doInBackground(Void... params) {
				downloadSelected();
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// The value is a string resource id sent from doInBackground through
				// publishProgress, so the toast appears on the UI thread.
				Toast.makeText(getActivity(), values[0], Toast.LENGTH_LONG).show();
			}

			@Override
			protected void onPostExecute(Void result) {
				mProgressDialog.dismiss();
				// Unless merging was refused, a start message is shown and the screen is left as
				// if Back had been pressed.
				if (!mRefused) {
					Toast.makeText(getActivity(), R.string.downloadmanager_download_start_message, Toast.LENGTH_LONG).show();
					getActivity().onBackPressed();
				}
			}

			private void downloadSelected() {
				String sdUrl = mDocument.getSdPath();
				String webUrl = mDocument.getWebPath();
				String fullPdfUri = mDocument.getFullPdfUri();
				String password = mDocument.getPdfAccessKey();
				// Get selected page numbers
				ArrayList<Integer> pages = new ArrayList<>();
				// Collects 0-based indices in page order; for example, selections at 0, 2 and 5
				// give [0, 2, 5].
				for(int i=0; i < mSelected.length; ++i) {
					if(mSelected[i]) {
						pages.add(i);
					}
				}
				if(!pages.isEmpty()) {
					// all selected => copy full pdf from sd card or download it from web
					if(pages.size() == mSelected.length) {
						// The local folder is the app's external files directory with sdUrl
						// appended as a plain string. The file name is reused for the download
						// even when the file is not present.
						File pdfFile = new File(getActivity().getExternalFilesDir("") + sdUrl, fullPdfUri);
						// The local copy is used only when an SD path is set and the file exists;
						// otherwise the full PDF is fetched from webUrl/fullPdfUri.
						if(!TextUtils.isEmpty(sdUrl) && pdfFile.exists()){
							DownloadPDFHelper.copy(getActivity(), pdfFile);
						} else {
							DownloadPDFHelper.download(getActivity(), webUrl + "/" + fullPdfUri, pdfFile.getName());
						}
					} else if(pages.size() > 1) {
						// download from web and merge
						if(mDocument.isPdfMergeEnabled()){
							// selected pages are sent 1-based
							for(int i=0; i<pages.size(); ++i) {
								// For example, [0, 2, 5] becomes [1, 3, 6] and is sent as "1,3,6"
								// together with the access key; this fragment receives the load
								// callbacks.
								pages.set(i, pages.get(i)+1);
							}
							DownloadPDFHelper.download(getActivity(), webUrl + "/" + fullPdfUri, TextUtils.join(",", pages), password, PageDownloadFragment.this);
						}else{
							// Merging multiple pages needs server support; without it the user
							// only sees a toast, nothing is downloaded and the screen stays.
							mRefused = true;
							publishProgress(R.string.viewer_download_mixed_pdf_not_available_message);
						}
					} else if(pages.size() == 1) {
						// single page => download its specific pdf from web
						String singlePageUri = mDocument.getPage(pages.get(0)).getPdfUri();
						File singlePageFile = new File(getActivity().getExternalFilesDir("") + sdUrl, singlePageUri);
						DownloadPDFHelper.download(getActivity(), webUrl + "/" + singlePageUri, singlePageFile.getName());
					}
				}
			}
		}.execute();

	}

	private boolean isMinOneSelected(){
		// Stops at the first selected entry; an empty array gives false.
		boolean result = false;
		for(boolean selected : mSelected){
			if(selected){
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected void onThumbnailClick(int page){
		// Flips one page, redraws the grid, and updates whether the download button is enabled.
		mSelected[page] = !mSelected[page];
		((BaseAdapter)mGrid.getAdapter()).notifyDataSetChanged();
		downloadButton.setSelected(isMinOneSelected());
	}

	@Override
	public void onLoadStart() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The dialog is indeterminate and can be cancelled by the user; any exception
					// while showing it is printed and no dialog appears.
					mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.viewer_download_merge_progress_message), true, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onLoadEnd() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Still null if onLoadStart's dialog was never shown.
				if(mProgressDialog != null)
					mProgressDialog.cancel();
			}
		});
	}

	@Override
	public void onLoadError(String message) {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialog != null)
					mProgressDialog.cancel();
				// Drops any progress dialog, then shows the fixed error alert built in getButtons.
				mAlertDialog.show();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Cancels both dialogs once state has been saved.
		closeDialogs();
	}

	public void closeDialogs() {
		// Either dialog may still be null if it was never created.
		if(mProgressDialog != null) mProgressDialog.cancel();
		if(mAlertDialog != null) mAlertDialog.cancel();
	}


	@Override
	protected View[] getButtons(Context context) {

		// The error alert is built here together with the buttons and is reused by each
		// onLoadError.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.overlay_download_error_message);
		builder.setPositiveButton(R.string.common_ok, null);
		mAlertDialog = builder.create();


		downloadButton = new ImageView(context);
		// Icons and backgrounds are resolved from attributes of the current theme.
		downloadButton.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.ic_menu_download));
		downloadButton.setBackgroundResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.custom_menu_item_selector));
		downloadButton.setOnClickListener(this);

		selectAllButton = new ImageView(context);
		selectAllButton.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.ic_menu_select_all));
		selectAllButton.setBackgroundResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.custom_menu_item_selector));
		selectAllButton.setOnClickListener(this);

		// Select-all comes first, then download; taps on both are routed to onClick in this
		// fragment.
		return new View[]{selectAllButton, downloadButton};
	}
}
