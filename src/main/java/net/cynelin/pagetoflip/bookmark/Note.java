package net.cynelin.pagetoflip.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import net.cynelin.pagetoflip.content.Document;

public class Note implements Parcelable {
    public Document document;
    public final String imageUri;
    public final Date date;
    public String note;
    public final int pageNumber;
    public static final String KEY = "Note.KEY";
    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * Makes a key-only note with no date, text or image, which is enough for equals, hashCode and
     * delete.
     */
    public Note(Context context, long documentId, int pageNumber) {
        this.pageNumber = pageNumber;
        this.document = Document.get(context, documentId);
        this.date = null;
        this.note = null;
        this.imageUri = null;
    }

    public Note(Context context, long documentId, int pageNumber, Date date, String note, String imageUri) {
        this.pageNumber = pageNumber;
        this.date = date;
        this.note = note;
        this.imageUri = imageUri;
        this.document = Document.get(context, documentId);
    }

    public Note(Parcel parcel) {
        // Reads the Bundle written by writeToParcel, using this class's loader so the Document
        // inside can be rebuilt.
        this(parcel.readBundle(Note.class.getClassLoader()));
    }

    /**
     * Reads the keys that toBundle writes; a missing page number reads as 0.
     */
    public Note(Bundle bundle) {
        this.pageNumber = bundle.getInt(BookmarkProvider.KEY_PAGE_NUMBER);
        this.date = (Date) bundle.getSerializable(BookmarkProvider.KEY_DATE);
        this.note = bundle.getString(BookmarkProvider.KEY_NOTE);
        this.imageUri = bundle.getString(BookmarkProvider.KEY_IMAGE_URI);
        this.document = bundle.getParcelable(Document.KEY);
    }

    /**
     * The column indexes are the positions 0 to 4 in this fixed list, not indexes looked up in the
     * cursor. The cursor must therefore have been queried with projection or with the same column
     * order.
     */
    public Note(Context context, Cursor cursor) {
        List<String> columns = Arrays.asList(BookmarkProvider.KEY_DOCUMENT_ID,
                BookmarkProvider.KEY_PAGE_NUMBER,
                BookmarkProvider.KEY_DATE,
                BookmarkProvider.KEY_NOTE,
                BookmarkProvider.KEY_IMAGE_URI);
        int documentIdIndex = columns.indexOf(BookmarkProvider.KEY_DOCUMENT_ID);
        int pageNumberIndex = columns.indexOf(BookmarkProvider.KEY_PAGE_NUMBER);
        int dateIndex = columns.indexOf(BookmarkProvider.KEY_DATE);
        int noteIndex = columns.indexOf(BookmarkProvider.KEY_NOTE);
        int imageIndex = columns.indexOf(BookmarkProvider.KEY_IMAGE_URI);

        long documentId = cursor.getLong(documentIdIndex);

        this.pageNumber = cursor.getInt(pageNumberIndex);
        // The date column holds milliseconds since the epoch, as insert writes it.
        this.date = new Date(cursor.getLong(dateIndex));
        this.note = cursor.getString(noteIndex);
        this.imageUri = cursor.getString(imageIndex);
        this.document = Document.get(context, documentId);
    }

    /**
     * The column order here must match the list in the cursor constructor.
     */
    public static String[] projection = new String[]{
            BookmarkProvider.KEY_DOCUMENT_ID,
            BookmarkProvider.KEY_PAGE_NUMBER,
            BookmarkProvider.KEY_DATE,
            BookmarkProvider.KEY_NOTE,
            BookmarkProvider.KEY_IMAGE_URI,
    };

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(pageNumber).append(document.getId());
        return hcb.toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Two notes are equal when they share a document id and page number, which matches
        // hashCode and the table key. Any other object falls back to identity.
        if (o instanceof Note) {
            return ((((Note) o).document.getId() == this.document.getId())
                    && this.pageNumber == ((Note) o).pageNumber);
        }
        return super.equals(o);
    }

    public void delete(Context context) {
        Log.e("delete","delete");
        ContentResolver resolver = context.getContentResolver();
        final String bookmarkAuthority = context.getPackageName() + ".bookmarks";
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content")
                .appendPath(BookmarkProvider.NOTES_TABLE)
                .authority(bookmarkAuthority);
        Uri uri = uriBuilder.build();
        // The numbers are written into the clause directly; for example, document 7, page 3 gives
        // documentId = 7 AND pageNumber = 3.
        String where = BookmarkProvider.KEY_DOCUMENT_ID + " = " + document.getId() + " AND " + BookmarkProvider.KEY_PAGE_NUMBER + " = " + pageNumber;
        resolver.delete(uri, where, null);
    }

    public void insert(Context context) {
        ContentResolver resolver = context.getContentResolver();
        final String bookmarkAuthority = context.getPackageName() + ".bookmarks";
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content")
                .appendPath(BookmarkProvider.NOTES_TABLE)
                .authority(bookmarkAuthority);
        Uri uri = uriBuilder.build();
        final ContentValues values = new ContentValues();
        values.put(BookmarkProvider.KEY_DOCUMENT_ID, document.getId());
        values.put(BookmarkProvider.KEY_PAGE_NUMBER, pageNumber);
        values.put(BookmarkProvider.KEY_NOTE, note);
        // The stored date is the time of the insert, not the date field.
        values.put(BookmarkProvider.KEY_DATE, System.currentTimeMillis());
        String storedUri = imageUri;
        // When no image URI was given, the page's thumbnail under the document's base URI is used,
        // provided the page is available.
        if (storedUri == null && document.getPage(pageNumber) != null) {
            storedUri = document.getBaseUri(context) + "/" + document.getPage(pageNumber).getThumbnailUri();
        }
        if (storedUri != null) {
            values.put(BookmarkProvider.KEY_IMAGE_URI, storedUri);
        }
        resolver.insert(uri, values);
        // The page is not available yet, so the row is updated with the thumbnail URI after the
        // document loads. values still holds every column, so that update rewrites the whole row.
        if (document.getPage(pageNumber) == null) {
            document.addOnLoadCompleteListener(context, new Document.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(Document doc) {
                    String storedUri = doc.getBaseUri(context) + "/" + doc.getPage(pageNumber).getThumbnailUri();
                    values.put(BookmarkProvider.KEY_IMAGE_URI, storedUri);
                    try {
                        resolver.update(uri, values, BookmarkProvider.KEY_DOCUMENT_ID + "=? AND " + BookmarkProvider.KEY_PAGE_NUMBER + " =?", new String[]{
                                "" + doc.getId(),
                                "" + pageNumber
                        });
                        // The listener removes itself only after a successful update. If update
                        // throws, the listener stays registered and the error is only printed.
                        doc.removeOnLoadCompleteListener(this);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The document is stored as a parcelable under Document.KEY, and the date as a serializable
     * that may be null.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(BookmarkProvider.KEY_PAGE_NUMBER, pageNumber);
        bundle.putString(BookmarkProvider.KEY_IMAGE_URI, imageUri);
        bundle.putString(BookmarkProvider.KEY_NOTE, note);
        bundle.putSerializable(BookmarkProvider.KEY_DATE, date);
        bundle.putParcelable(Document.KEY, document);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(toBundle());
    }
}
