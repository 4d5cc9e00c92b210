/*
 * Shows one grid item: either a header holding a document title, or a bookmark with its page
 * number and thumbnail. bindItem, which the adapter calls on each bind, stores the bookmark and
 * the callbacks. A later click either opens the delete dialog through the dialog starter or
 * reports the bookmark to the click listener.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Pablo;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.crypt.CryptUtils;

public class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    DialogFragmentStarter mDialogFragmentStarter;
    OnBookmarkClickListener mOnBookmarkClickListener;
    Bookmark mBookmark;

    public BookmarkViewHolder(View itemView) {
        super(itemView);
    }

    public void bindItem(Context context, DialogFragmentStarter dialogFragmentStarter,
                         OnBookmarkClickListener onBookmarkClickListener, BookmarkGridItem item) {
        // getItemViewType is the type the adapter gave when it created this holder, so header
        // holders keep no bookmark and no listeners.
        if (getItemViewType() == BookmarkStickyHeaderGridAdapter.VIEW_TYPE_CONTENT) {
            mBookmark = item.bookmark;
            mOnBookmarkClickListener = onBookmarkClickListener;
            mDialogFragmentStarter = dialogFragmentStarter;

            TextView text = (TextView) itemView.findViewById(R.id.bookmark_text);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.bookmark_image);
            itemView.findViewById(R.id.bookmark_delete).setOnClickListener(this);

            // Page numbers are stored from zero and shown from one, so page 0 displays as 1.
            text.setText("" + (mBookmark.pageNumber + 1));

            byte[] passBytes = CryptUtils.getDocumentPassBytes(context, mBookmark.document);
            String uri = mBookmark.imageUri;
            if (!URLUtil.isValidUrl(uri))
                uri = "file://" + uri;
            // The loader is given the pass bytes from CryptUtils for the bookmark's document,
            // together with the context.
            Pablo.with(context, passBytes).load(uri).into(imageView);
            itemView.setOnClickListener(this);
        } else {
            String headerName = item.text;
            TextView label = (TextView) itemView.findViewById(R.id.text);
            label.setText(headerName);
        }
    }

    /**
     * The bookmark reaches the dialog as a parcelable argument under Bookmark.KEY, and the
     * dialog's class name doubles as its fragment tag.
     */
    void onDeleteClick() {
        Bundle args = new Bundle();
        args.putParcelable(Bookmark.KEY, mBookmark);
        BookmarkDeleteDialogFragment dialogFragment = (BookmarkDeleteDialogFragment)
                BookmarkDeleteDialogFragment.instantiate(itemView.getContext(),
                BookmarkDeleteDialogFragment.class.getName(), args);
        mDialogFragmentStarter.showDialogFragment(dialogFragment,
                BookmarkDeleteDialogFragment.class.getName());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bookmark_delete) {
            onDeleteClick();
        } else {
            mOnBookmarkClickListener.onBookmarkClick(itemView.findViewById(R.id.bookmark_image),
                    mBookmark);
        }
    }

    public interface OnBookmarkClickListener {
        void onBookmarkClick(View view, Bookmark bookmark);
    }
}
