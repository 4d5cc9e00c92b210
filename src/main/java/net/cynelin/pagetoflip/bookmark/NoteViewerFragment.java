/*
 * Shows the notes of one document in a scrolling list inside an overlay. The document id comes
 * from the fragment arguments in onCreate. Building the content view restarts a loader that
 * queries notes for that id, and the loaded list fills the adapter and toggles an empty-state
 * view. Tapping a note's icon asks the registered listener to jump to the note's page and then
 * goes back, while tapping the note itself opens an editor activity for it.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.ThumbnailsFragment;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.layout.DividerItemDecoration;
import net.cynelin.pagetoflip.menu.OverlayContentFragment;

/**
 * Fragment that shows a list of user added notes.
 */
public class NoteViewerFragment extends OverlayContentFragment implements
        LoaderManager.LoaderCallbacks<NoteList>, DialogFragmentStarter, ActivityProvider,
        NoteViewHolder.OnNoteClickListener {
    /** Loader id for loading the notes. */
    static final int LOADER_NOTE = 18274;

    private NoteAdapter mAdapter;
    private ThumbnailsFragment.OnThumbnailClickListener mListener;
    private long mDocumentId;
    private View mNoContentView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set with a long under "documentId" before onCreate; null arguments
        // would throw here, and a missing key yields 0.
        mDocumentId = getArguments().getLong("documentId");
    }

    @Override
    protected View[] getButtons(final Context context) {
        // This overlay offers no buttons, so an empty array is returned rather than null.
        return new View[0];
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup container) {
        // restartLoader, unlike initLoader, discards any earlier loader under LOADER_NOTE, so each
        // new content view queries the notes for mDocumentId again.
        getLoaderManager().restartLoader(LOADER_NOTE, null, this);

        final View contentView = LayoutInflater
                .from(context)
                .inflate(R.layout.note_viewer_fragment, container, false);

        final RecyclerView recyclerView =
                (RecyclerView) contentView.findViewById(R.id.recycler_view);

        // Kept as a field so onLoadFinished can show it when no notes were found.
        mNoContentView = contentView.findViewById(R.id.no_notes);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                0,
                getResources().getDimensionPixelSize(R.dimen.dp1));
        recyclerView.addItemDecoration(dividerItemDecoration);

        mAdapter = new NoteAdapter(getActivity(), this);
        recyclerView.setAdapter(mAdapter);

        return contentView;
    }

    @Override
    public Loader<NoteList> onCreateLoader(
            final int id,
            final Bundle args
    ) {
        // The id argument is not checked; LOADER_NOTE is the only loader this fragment starts, and
        // it loads notes for the document id read in onCreate.
        return new NoteLoader(getActivity(), mDocumentId);
    }

    @Override
    public void onLoadFinished(
            final Loader<NoteList> loader,
            final NoteList list
    ) {
        mAdapter.setNotes(list);
        // The empty-state view is visible only for an empty list: a size of 0 gives VISIBLE, and a
        // size of 3 gives GONE.
        mNoContentView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaderReset(final Loader<NoteList> loader) {

    }

    @Override
    public void showDialogFragment(
            final DialogFragment dialogFragment,
            final String tag
    ) {
        // Shows the dialog through the FragmentManager that holds this fragment.
        dialogFragment.show(getFragmentManager(), tag);
    }

    /**
     * Optional: without a listener, icon taps only go back and the page does not change.
     */
    public void setListener(final ThumbnailsFragment.OnThumbnailClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onIconClick(
            final ImageView view,
            final Note note) {
        // The page jump is skipped when no listener is set, but the back press below still runs.
        if (mListener != null) {
            mListener.onThumbnailClick(note.pageNumber);
        }
        // Runs after the page change is requested, and simulates a back press on the host
        // activity.
        getActivity().onBackPressed();
    }

    @Override
    public void onNoteClick(
            final View view,
            final Note note) {
        final Context context = getActivity();
        // getActivity() is null while the fragment is detached, and the tap is then ignored.
        if (context != null) {
            final Intent intent = new Intent(context, NoteEditActivity.class);
            // The whole Note is passed as an extra, so Note must be Parcelable or Serializable.
            intent.putExtra(NoteEditActivity.EXTRA_NOTE, note);
            startActivity(intent);
        }
    }
}
