package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Pablo;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.crypt.CryptUtils;

/**
 * Row of the note list: the page thumbnail, the page number and the note text. A click on the
 * thumbnail and a click on the rest of the row are reported apart.
 */
public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final ImageView mImageView;
    private final TextView mPageView;
    private final TextView mTextView;
    private OnNoteClickListener mOnNoteClickListener;
    private Note mNote;

    public NoteViewHolder(View itemView) {
        super(itemView);
        mImageView = (ImageView) itemView.findViewById(R.id.note_image);
        mPageView = (TextView) itemView.findViewById(R.id.note_page);
        mTextView = (TextView) itemView.findViewById(R.id.note_text);
        // Both the thumbnail and the whole row use this listener; onClick tells them apart by the
        // view.
        mImageView.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public void bindNote(Context context, OnNoteClickListener onNoteClickListener, Note note) {
        mNote = note;
        // Stored on every bind because a holder is reused for other notes.
        mOnNoteClickListener = onNoteClickListener;

        // Page numbers are stored starting at 0 and shown starting at 1.
        mPageView.setText(context.getString(R.string.note_page_s, note.pageNumber + 1));
        mTextView.setText(note.note);

        // The document's pass bytes are handed to the image loader along with the URI, so the
        // thumbnails of encrypted documents can be read.
        byte[] passBytes = CryptUtils.getDocumentPassBytes(context, note.document);
        String uri = note.imageUri;
        // A stored image path that is not a valid URL is a local file path.
        if (uri != null && !URLUtil.isValidUrl(uri)) {
            uri = "file://" + uri;
        }
        Pablo.with(context, passBytes).load(uri).into(mImageView);
    }

    @Override
    public void onClick(View v) {
        // Clicks that come before the first bind are ignored.
        if (mOnNoteClickListener == null || mNote == null) {
            return;
        }
        // A tap on the thumbnail is taken by the thumbnail alone and never also reaches the row's
        // listener, so each tap is reported once.
        if (v == mImageView) {
            mOnNoteClickListener.onIconClick(mImageView, mNote);
        } else {
            mOnNoteClickListener.onNoteClick(v, mNote);
        }
    }

    /**
     * Receives the clicks on a note row.
     */
    public interface OnNoteClickListener {
        /**
         * The thumbnail of the note's page was clicked.
         */
        void onIconClick(ImageView view, Note note);

        /**
         * The note itself was clicked.
         */
        void onNoteClick(View view, Note note);
    }
}
