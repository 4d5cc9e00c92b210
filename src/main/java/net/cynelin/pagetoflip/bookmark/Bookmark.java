package net.cynelin.pagetoflip.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import net.cynelin.pagetoflip.content.Document;

/**
 * Bookmark for a document in a particular page.
 * <p>
 * Uses a content provider to store bookmarks.
 */
public class Bookmark implements Parcelable {

    public static final String KEY = "Bookmark.KEY";
    /**
     * Cursor column order follows this array whenever a query uses it as the projection.
     * Bookmark(Context, Cursor) looks up each index by name here, so names must match the provider
     * columns and that constructor's lookups.
     */
    public static String[] projection = new String[]{"documentId", "pageNumber", "date", "title", "image_uri"};

    public static final Parcelable.Creator<Bookmark> CREATOR
            = new Parcelable.Creator<Bookmark>() {
        public Bookmark createFromParcel(Parcel in) {
            return new Bookmark(in);
        }

        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    public final int pageNumber;
    /**
     * Date when the bookmark was added.
     */
    public final Date date;
    /**
     * Custom title in case the user provides a custom title.
     */
    public final String title;
    /**
     * Optional image to display along with this bookmark.
     */
    public final String imageUri;

    /**
     * This is null when Document.get finds no document. BookmarkList drops such bookmarks, but
     * equals, hashCode, delete and insert read its id and need it non-null.
     */
    public Document document;

    /**
     * Constructor when only the document and the page are known.
     *
     * @param context    Context used to obtain the document.
     * @param documentId Id of document.
     * @param pageNumber Page number of bookmarked page. Zero-based.
     */
    public Bookmark(Context context, long documentId, int pageNumber) {
        this.pageNumber = pageNumber;
        this.document = Document.get(context, documentId);
        this.date = null;
        this.title = null;
        this.imageUri = null;
    }

    /**
     * Constructor when all parameters are known.
     *
     * @param context    Context used to obtain the document.
     * @param documentId Id of document.
     * @param pageNumber Page number of bookmarked page. Zero-based.
     * @param date       Date when the bookmark was added.
     * @param title      Custom title corresponding to this bookmark.
     * @param imageUri   Optional image to display along with this bookmark.
     */
    public Bookmark(Context context, long documentId, int pageNumber, Date date,
                    String title, String imageUri) {
        this.pageNumber = pageNumber;
        this.date = date;
        this.title = title;
        this.imageUri = imageUri;
        this.document = Document.get(context, documentId);
    }

    /**
     * Constructor used to restore from a parcel.
     *
     * @param in Parcel to read from.
     */
    public Bookmark(Parcel in) {
        // The parcel holds the single Bundle written by writeToParcel. Bookmark's class loader is
        // passed so the Document stored inside can be unmarshalled.
        this(in.readBundle(Bookmark.class.getClassLoader()));
    }

    /**
     * Constructor used to restore from a bundle
     *
     * @param bundle Bundle to read from.
     */
    public Bookmark(Bundle bundle) {
        // These keys must match the ones written in toBundle.
        this.pageNumber = bundle.getInt("pageNumber");
        this.date = (Date) bundle.getSerializable("date");
        this.title = bundle.getString("title");
        this.imageUri = bundle.getString("image_uri");
        this.document = bundle.getParcelable(Document.KEY);
    }

    /**
     * Constructor used to restore from a cursor.
     *
     * @param context Context used to obtain the document.
     * @param cursor  Cursor to read from.
     */
    public Bookmark(Context context, Cursor cursor) {
        // Indices are positions in Bookmark.projection, for example pageNumber is 1 and image_uri
        // is 4. They are only correct for a cursor queried with that projection.
        List<String> projections = Arrays.asList(Bookmark.projection);
        int coliDocumentId = projections.indexOf("documentId");
        int coliPageNumber = projections.indexOf("pageNumber");
        int coliDate = projections.indexOf("date");
        int coliTitle = projections.indexOf("title");
        int coliImageUri = projections.indexOf("image_uri");
        long documentId = cursor.getLong(coliDocumentId);
        pageNumber = cursor.getInt(coliPageNumber);
        // The date column holds epoch milliseconds, as written by insert.
        date = new Date(cursor.getLong(coliDate));
        title = cursor.getString(coliTitle);
        imageUri = cursor.getString(coliImageUri);
        document = Document.get(context, documentId);
    }

    @Override
    public int hashCode() {
        // Identity is the document id plus the page number; date, title and image are ignored.
        // This must stay consistent with equals.
        return new HashCodeBuilder().append(pageNumber).append(document.getId()).toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Bookmark) {
            // A bare Bookmark(context, id, page) therefore equals a loaded one for the same page.
            // Containment checks rely on this.
            return (((Bookmark) o).document.getId() == this.document.getId()) && (this.pageNumber == ((Bookmark) o).pageNumber);
        } else {
            return super.equals(o);
        }
    }

    /**
     * Removes a bookmark from the given content provide. The bookmark
     * corresponding to the document and page number of this object will be deleted.
     *
     * @param context  Context used to obtain the content provider.
     */
    public void delete(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String authority = context.getPackageName() + ".bookmarks";
        Uri tableUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .appendPath("bookmarks")
                .authority(authority)
                .build();
        // This deletes every row for this document and page, including duplicates left by repeated
        // inserts.
        String where = "documentId = " + this.document.getId() + " AND pageNumber = " + this.pageNumber;
        contentResolver.delete(tableUri, where, null);
    }

    /**
     * Inserts a Bookmark into the given content provider.
     *
     * @param context Context used to obtain the content provider.
     */
    public void insert(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String authority = context.getPackageName() + ".bookmarks";
        final Uri tableUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .appendPath("bookmarks")
                .authority(authority)
                .build();
        final ContentValues values = new ContentValues();
        values.put("documentId", document.getId());
        values.put("pageNumber", pageNumber);
        // The stored date is always the time of insertion, and this.date is not used. The title is
        // not stored.
        values.put("date", System.currentTimeMillis());
        String imageUri = this.imageUri;
        // Without an explicit image, the page thumbnail is used, but only while getPage returns a
        // page for this number.
        if (imageUri == null && document.getPage(pageNumber) != null) {
            imageUri = document.getBaseUri(context) + "/" + document.getPage(pageNumber).getThumbnailUri();
        }
        if (imageUri != null) {
            values.put("image_uri", imageUri);
        }
        // The row is inserted right away, without an image if none could be derived. The image is
        // added later by the update below.
        contentResolver.insert(tableUri, values);
        if (imageUri == null) {
            // values still holds documentId, pageNumber and date, so the update rewrites those
            // unchanged and adds image_uri.
            document.addOnLoadCompleteListener(context, new Document.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(Document doc) {
                    values.put("image_uri", doc.getBaseUri(context) + "/" + doc.getPage(pageNumber).getThumbnailUri());
                    try {
                        contentResolver.update(tableUri, values, "documentId=? AND pageNumber =?",
                                new String[]{"" + doc.getId(), "" + pageNumber});
                        // The listener removes itself only after a successful update. Any
                        // exception, including one from getPage, is printed and the listener stays
                        // registered.
                        doc.removeOnLoadCompleteListener(this);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Converts this bookmark into a bundle.
     *
     * @return Bundle of this bookmark.
     */
    public Bundle toBundle() {
        // These keys must match the ones read in Bookmark(Bundle).
        final Bundle bundle = new Bundle();
        bundle.putInt("pageNumber", pageNumber);
        bundle.putString("image_uri", imageUri);
        bundle.putString("title", title);
        bundle.putSerializable("date", date);
        bundle.putParcelable(Document.KEY, document);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole bookmark travels as one Bundle so that Bookmark(Parcel) can reuse the bundle
        // constructor.
        dest.writeBundle(toBundle());
    }
}
