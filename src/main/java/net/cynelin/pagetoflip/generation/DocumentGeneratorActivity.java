/*
 * Shows a splash screen while one PDF is imported, then opens the resulting document or shows an
 * import error. On first creation it registers itself as a result listener and enqueues a task for
 * the intent's data URI. A recreated instance restores that URI from saved state and waits for the
 * same task's result without enqueuing again. Results are matched to this screen by comparing
 * source URIs.
 */
package net.cynelin.pagetoflip.generation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;

public class DocumentGeneratorActivity extends FragmentActivity
	implements DocumentGenerationQueue.OnGenerationResultListener, DialogFragmentStarter, ActivityProvider {
	private String mUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		Intent intent = getIntent();
		// Registered before the task is added, so a result that the worker thread reports quickly
		// is not missed.
		DocumentGenerationQueue.getInstance().addListener(this);
		if (savedInstanceState == null) {
			if (intent != null) {
				mUri = intent.getDataString();
				DocumentGenerationQueue.getInstance()
					.add(new DocumentGenerationTask(this, mUri), getApplicationContext());
			}
		} else {
			mUri = savedInstanceState.getString("uri");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DocumentGenerationQueue.getInstance().removeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uri", mUri);
	}

	@Override
	public boolean onSuccess(String sourceUri, long documentId) {
		// Returning true makes the queue drop this listener; returning false leaves it registered
		// for the results of other imports.
		if (sourceUri.equals(mUri)) {
			// Open document.
			Document document = Document.get(getApplicationContext(), documentId);

			OnDocumentPurchaseClickHandler buyAction =
				new OnDocumentPurchaseClickHandler(this, this, document, this);
			OnDocumentDownloadClickHandler downloadAction =
				new OnDocumentDownloadClickHandler(this, this, document, this);
			OnDocumentOpenClickHandler openAction =
				new OnDocumentOpenClickHandler(this, document, this, buyAction, downloadAction, this, null, 0);

			openAction.onClick(null);

			// Set before finish(), which hands the result to the caller.
			Intent intent = new Intent();
			intent.putExtra("Source Uri", sourceUri);
			intent.putExtra("Document ID", documentId);
			setResult(RESULT_OK, intent);

			// Transitions are turned off on both sides of finish so the splash screen closes
			// without animation.
			overridePendingTransition(0, 0);
			finish();
			overridePendingTransition(0, 0);

			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onError(String sourceUri, Throwable t) {
		// Unlike on success, the activity stays open here; the dialog fragment receives the result
		// intent, throwable included, as its "data" argument.
		if (sourceUri.equals(mUri)) {
			Log.e("onError", "mUri: " + mUri, t);
			Intent intent = new Intent();
			intent.putExtra("Source Uri", sourceUri);
			intent.putExtra("Throwable", t);
			setResult(RESULT_CANCELED, intent);

			Bundle args = new Bundle();
			args.putParcelable("data", intent);
			ImportErrorDialogFragment frag =
				(ImportErrorDialogFragment)ImportErrorDialogFragment.instantiate(this,
					ImportErrorDialogFragment.class.getName(), args);
			showDialogFragment(frag, "ImportErrorDialogFragment");

			return true;
		} else {
			return false;
		}
	}

	@Override public void showDialogFragment(final DialogFragment frag, final String fragmentTag) {
		frag.show(getSupportFragmentManager(), fragmentTag);
	}

	@Override public FragmentActivity getActivity() {
		return this;
	}
}
