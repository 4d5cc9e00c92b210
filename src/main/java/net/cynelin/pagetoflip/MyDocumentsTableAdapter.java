/*
 * Binds a list of documents to table rows, each showing the document's logo, title, description,
 * download date, file size, update status and delete button. getView hands each document to
 * createRowView, which reuses or inflates a row and gives it click handlers for opening,
 * purchasing, downloading and deleting. While a document has a download task, the row shows its
 * progress through a listener stored in the progress bar's tag, and the next bind of that row
 * removes it. When a download ends, fails or is cancelled, the listener calls notifyDataSetChanged
 * so that every visible row is bound again. The adapter also passes on activity and dialog
 * requests to the provider and starter set on it.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Pablo;

import java.text.DateFormat;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDeleteClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.layout.ResponsableImageView;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;

public class MyDocumentsTableAdapter extends BaseAdapter implements
		OnDocumentDeleteClickHandler.OnDeleteListener, ActivityProvider,
		DialogFragmentStarter {

	/**
	 * Both delegates start as null and are set only through their setters; the adapter passes
	 * itself to the click handlers and forwards their requests to these.
	 */
	protected Context mContext;
	protected ItemList documents;
	protected ActivityProvider mActivityProvider;
	protected DialogFragmentStarter mDialogFragmentStarter;

	public MyDocumentsTableAdapter(Context context) {
		mContext = context;
		this.documents = new ItemList();
	}

	public int getCount() {
		// After changeDocuments(null) the list is treated as empty rather than failing.
		return documents != null ? documents.size() : 0;
	}

	public Object getItem(int idx) {
		return documents.get(idx);
	}

	public long getItemId(int idx) {
		return documents.get(idx).getId();
	}

	public View getView(int idx, View row, ViewGroup parent) {
		Document doc = (Document) documents.get(idx);
		return createRowView(doc, row, parent);
	}

	/**
	 * A recycled row keeps its old listeners and tags, so every view is reset here for the new
	 * document.
	 */
	protected View createRowView(final Document document, View row,
			ViewGroup parent) {
		if (row == null)
			row = LayoutInflater.from(mContext).inflate(
					R.layout.my_documents_table_row, parent, false);

		final ResponsableImageView imageView = (ResponsableImageView) row
				.findViewById(R.id.logo);

		TextView title = (TextView) row.findViewById(R.id.title);
		TextView description = (TextView) row.findViewById(R.id.description);
		ImageView status = (ImageView) row.findViewById(R.id.status);
		ImageView delete = (ImageView) row.findViewById(R.id.delete);
		final ProgressBar progressBar = (ProgressBar) row
				.findViewById(R.id.progress_bar);
		final TextView size = (TextView) row.findViewById(R.id.size);
		TextView date = (TextView) row.findViewById(R.id.date);
		final TextView perc = (TextView) row.findViewById(R.id.perc);

		// New handlers are made on each bind; the adapter itself is passed in as their
		// collaborator.
		OnDocumentPurchaseClickHandler purchaseClickHandler = new OnDocumentPurchaseClickHandler(
				mContext, this, document, this);
		final OnDocumentDownloadClickHandler downloadClickHandler = new OnDocumentDownloadClickHandler(
				mContext, this, document, this);

		// Opening the row gets the purchase and download handlers so that it can use them, with
		// the logo view as an extra argument.
		row.setOnClickListener(new OnDocumentOpenClickHandler(mContext,
				document, this, purchaseClickHandler, downloadClickHandler,
				this, imageView, 0));

		imageView.setOnSizeListener(new ResponsableImageView.OnSizeListener() {
			
			@Override
			public void onSizeChanged(int newWidth, int newHeight) {
				// The listener removes itself, so only the first size report starts a logo load.
				imageView.setOnSizeListener(null);
				// network logos are requested in the size of the view
				String url;
				// For example, a network logo URL ending in /logo on a view of 120 by 80 becomes
				// .../logo/120/80, while a non-network URL is used unchanged.
				if (URLUtil.isNetworkUrl(document.getLogoUrl())) {
					url = document.getLogoUrl() + "/" + newWidth +  "/" + newHeight;
				} else {
					url = document.getLogoUrl();					
				}
				// The URL kept in the view's tag skips a second load when a rebound row already
				// shows or is loading the same image.
				if (!url.equals(imageView.getTag())) {
					imageView.setTag(url);
					Pablo.with(mContext).load(url)
						.into(imageView);
				}
				
			}
		});

		imageView.setListener(new ResponsableImageView.OnNewImageListener() {
			
			@Override
			public void onNewImage(int drawableWidth, int drawableHeight, int imageWidth, int imageHeight) {
				// The view is made as wide as the loaded drawable, so the logo keeps the image's
				// width in the row.
				ViewGroup.LayoutParams param = imageView.getLayoutParams();
				param.width = drawableWidth;
				imageView.setLayoutParams(param);
			}
		});

		imageView.setContentDescription(document.getTitle());

		title.setText(document.getTitle());
		description.setText(document.getDescription());

		date.setText(DateFormat.getDateInstance().format(
				document.getDownloadedDate()));

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Holds null when no login is stored; it is passed on as is for the file size request.
		String authorisation = prefs.getString("net.cynelin.pagetoflip.LOGIN", null);
		document.getFileSize(mContext, authorisation, new DocumentFileSizeTask.OnFileSizeListener() {

			@Override
			public void onFileSize(int fileSize) {
				// Formatter shows the byte count in readable units, such as 1.5 MB for 1572864
				// bytes, depending on locale.
				size.setText(Formatter.formatFileSize(mContext, fileSize));
			}
			
		});  
		// The status icon is drawn in its checked state, taken from STATE_UPDATED_AND_DOWNLOADED.
		status.setImageState(STATE_UPDATED_AND_DOWNLOADED, true);

		// A recycled row stops following the download of the document it showed before.
		Pair<DocumentDownloadTask, DocumentDownloadTask.OnProgressUpdateListener> tracked =
				(Pair<DocumentDownloadTask, DocumentDownloadTask.OnProgressUpdateListener>) progressBar.getTag();
		// The tag holds the task and listener pair that updateStatus stored on an earlier bind.
		if (tracked != null) {
			tracked.first.removeListener(tracked.second);
			progressBar.setTag(null);
		}
		DocumentDownloadTask downloadTask = document.getDownloadTask();
		// A running download hides delete and status, while an idle document shows delete and
		// shows the status button only when the server version is newer, such as client 2 and
		// server 3, where a tap starts the download.
		if (downloadTask != null) {
			updateStatus(document, progressBar, perc, delete,
					status, downloadTask);
			delete.setVisibility(View.INVISIBLE);
			status.setOnClickListener(null);
			status.setVisibility(View.INVISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
				delete.setVisibility(View.VISIBLE);
			if (document.getVersionClient() < document.getVersionServer()) {
				status.setVisibility(View.VISIBLE);
				status.setOnClickListener(downloadClickHandler);
			} else {
				status.setVisibility(View.INVISIBLE);
				status.setOnClickListener(null);
			}
		}

		delete.setOnClickListener(new OnDocumentDeleteClickHandler(mContext,
				document, this, this));

		// The row's tag points to the document it shows now.
		row.setTag(document);
		return row;
	}

	/**
	 * Shows the task's current progress at once, then follows it through a listener that changes
	 * only this row's views.
	 */
	private void updateStatus(final Document document,
			final ProgressBar progressBar, final TextView perc,
			final ImageView delete, final ImageView status,
			DocumentDownloadTask downloadTask) {
		// The label rounds and the bar truncates, so a progress of 0.456 shows 46% while the bar
		// stands at 45.
		perc.setText(Math.round(downloadTask.getProgress() * 100.0f) + "%");
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(false);
		progressBar.setProgress((int) (downloadTask.getProgress() * 100.0f));
		// The row keeps its listener with the task, so that its next bind removes it.
		DocumentDownloadTask.OnProgressUpdateListener listener = new DocumentDownloadTask.OnProgressUpdateListener() {

			@Override
			public void onProgressUpdate(long id, float progress) {
				// Updates at or below 0.01 are ignored, so the bar keeps the value set when the
				// row was bound.
				if (progress > 0.01) {
					progressBar.setProgress((int) (progress * 100.0f));
					perc.setText(Math.round(progress * 100.0f) + "%");
				}
			}

			@Override
			public void onFinished(long id, String path) {
				progressBar.setVisibility(View.INVISIBLE);
				delete.setVisibility(View.VISIBLE);
				status.setVisibility(View.INVISIBLE);
				status.setOnClickListener(null);
				// Rebinding every row shows the finished document with its delete button and
				// status.
				notifyDataSetChanged();
			}

			@Override
			public void onError(long id, Exception e) {
				PageToFlip.onError(e);
				progressBar.setVisibility(View.INVISIBLE);
				// A 403 answer shows the subscription download message; every other error shows
				// the general download error.
				if (e instanceof HttpResponseException
						&& ((HttpResponseException) e).getResponseCode() == 403) {
					Toast toast = Toast
							.makeText(
									mContext,
									R.string.downloader_subscription_download_error,
									Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast toast = Toast.makeText(mContext,
							R.string.browser_download_error_message,
							Toast.LENGTH_LONG);
					toast.show();
				}
				notifyDataSetChanged();
			}

			@Override
			public void onCancel(long id) {
				progressBar.setVisibility(View.INVISIBLE);
				notifyDataSetChanged();
			}

		};
		downloadTask.addListener(listener);
		// Storing the pair lets createRowView detach this listener when the row is bound again.
		progressBar.setTag(Pair.create(downloadTask, listener));
	}

	/**
	 * A state set that holds only state_checked.
	 */
	private static final int[] STATE_UPDATED_AND_DOWNLOADED = { android.R.attr.state_checked };

	/**
	 * Passing the same list again does nothing; a new non-null list redraws the rows, while null
	 * marks the data invalid and getCount returns 0.
	 */
	public void changeDocuments(ItemList newDocuments) {
		if (documents != newDocuments) {
			this.documents = newDocuments;
			if (documents != null) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public void onDelete(Document doc) {
	}

	public void setActivityProvider(ActivityProvider activityProvider) {
		mActivityProvider = activityProvider;
	}
	
	public void setDialogFragmentStarter(
			DialogFragmentStarter dialogFragmentStarter) {
		mDialogFragmentStarter = dialogFragmentStarter;
	}

	/**
	 * Returns null until an activity provider has been set.
	 */
	@Override
	public FragmentActivity getActivity() {
		return mActivityProvider == null ? null : mActivityProvider
				.getActivity();
	}

	@Override
	public void showDialogFragment(DialogFragment dialogFragment,
			String fragmentTag) {
		mDialogFragmentStarter.showDialogFragment(dialogFragment, fragmentTag);
	}
}
