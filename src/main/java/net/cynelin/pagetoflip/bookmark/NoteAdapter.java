/*
 * Copies notes into its own list through setNotes and binds each row by passing the context, the
 * shared click listener and the note at that position to a NoteViewHolder inflated from
 * note_list_item.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.cynelin.pagetoflip.R;

/**
 * Adapter that shows one row per note.
 */
public class NoteAdapter extends RecyclerView.Adapter<NoteViewHolder> {
    private final Context mContext;
    private final NoteViewHolder.OnNoteClickListener mOnNoteClickListener;
    /**
     * Filled only by setNotes, which copies the entries, so later changes to the caller's NoteList
     * reach the rows only through another setNotes call.
     */
    private final List<Note> mNotes = new ArrayList<>();

    public NoteAdapter(Context context, NoteViewHolder.OnNoteClickListener onNoteClickListener) {
        mContext = context;
        mOnNoteClickListener = onNoteClickListener;
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NoteViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.note_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        holder.bindNote(mContext, mOnNoteClickListener, mNotes.get(position));
    }

    @Override
    public int getItemCount() {
        return mNotes.size();
    }

    /**
     * Replaces the shown notes; a null list empties the adapter.
     */
    public void setNotes(NoteList notes) {
        mNotes.clear();
        if (notes != null) {
            mNotes.addAll(notes);
        }
        // All rows are rebound, because the old and new lists are not compared.
        notifyDataSetChanged();
    }
}
