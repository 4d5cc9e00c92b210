package net.cynelin.pagetoflip.bookmark;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;

public class BookmarkProvider extends ContentProvider {
    /**
     * Set once in onCreate, and null when the database could not be opened; onCreate then reports
     * that the provider failed to start.
     */
    private SQLiteDatabase db;
    public final static String BOOKMARK_TABLE = "bookmarks";
    public final static String NOTES_TABLE = "notes";
    public final static String KEY_TITLE = "title";
    public static final String KEY_DOCUMENT_ID = "documentId";
    public static final String KEY_PAGE_NUMBER = "pageNumber";
    public static final String KEY_DATE = "date";
    public static final String KEY_IMAGE_URI = "image_uri";
    public static final String KEY_NOTE = "note";
    /**
     * Authority-only URI with no table path, used both for cursor notifications and for change
     * notices, so one notice covers both tables.
     */
    private Uri mBaseUri;

    private class SQLHelper extends SQLiteOpenHelper {
        private final static String DB_NAME = "bookmarks.db";
        private static final int SCHEMA_VERSION = 4;

        public SQLHelper(Context context) {
            super(context, DB_NAME, null, SCHEMA_VERSION);
        }

        /**
         * The composite primary key allows one bookmark per page of a document. insert relies on
         * it, because replace overwrites a row with the same documentId and pageNumber.
         */
        private final static String DB_CREATE_BOOKMARKS =
                "create table " + BOOKMARK_TABLE + " (" +
                        KEY_TITLE + " TEXT, " +
                        KEY_DOCUMENT_ID + " INTEGER, " +
                        KEY_PAGE_NUMBER + " INTEGER, " +
                        KEY_DATE + " INTEGER, " +
                        KEY_IMAGE_URI + " TEXT, " +
                        " PRIMARY KEY (" + KEY_DOCUMENT_ID + ", " + KEY_PAGE_NUMBER + ")); ";

        private final static String DB_CREATE_NOTES =
                "create table " + NOTES_TABLE + " (" +
                        KEY_DOCUMENT_ID + " INTEGER, " +
                        KEY_PAGE_NUMBER + " INTEGER, " +
                        KEY_DATE + " INTEGER, " +
                        KEY_NOTE + " TEXT, " +
                        KEY_IMAGE_URI + " TEXT, " +
                        " PRIMARY KEY (" + KEY_DOCUMENT_ID + ", " + KEY_PAGE_NUMBER + ")); ";

        /**
         * Drops the tables before creating them so the upgrade steps can reuse this method to
         * rebuild both tables from scratch, which discards every stored row.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);
            db.execSQL(DB_CREATE_BOOKMARKS);
            db.execSQL(DB_CREATE_NOTES);
        }

        /**
         * Applies each step past oldVersion in ascending order. For example, going from 2 to 4
         * runs upgradeTo3, which rebuilds both tables, and then upgradeTo4.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1 && newVersion >= 1) {
                upgradeTo1(db);
            }
            if (oldVersion < 2 && newVersion >= 2) {
                upgradeTo2(db);
            }
            if (oldVersion < 3 && newVersion >= 3) {
                upgradeTo3(db);
            }
            if (oldVersion < 4 && newVersion >= 4) {
                upgradeTo4(db);
            }
        }

        private void upgradeTo1(SQLiteDatabase db) {
            onCreate(db);
        }

        private void upgradeTo2(SQLiteDatabase db) {
            onCreate(db);
        }
        private void upgradeTo3(SQLiteDatabase db) {
            onCreate(db);
        }
        /**
         * Only adds the notes table; one that an earlier step in the same upgrade made with
         * onCreate, still empty, is made anew.
         */
        private void upgradeTo4(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);
            db.execSQL(DB_CREATE_NOTES);
        }
    }

    /**
     * When there is no context, the database stays null and false is returned.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            String providerName = context.getPackageName() + ".bookmarks";
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content");
            builder.authority(providerName);
            mBaseUri = builder.build();
            SQLHelper dbHelper = new SQLHelper(context);
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException ex) {
                db = null;
                Log.e("onCreate", "Database Opening exception", ex);
            }
        }
        return (db != null);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        Context context = getContext();
        // getTable throws for an unknown table name before the query runs. Grouping and having are
        // not used.
        c = db.query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
        if (c != null && context != null) {
            // Watches the base URI rather than the table URI, because that is where every write
            // sends its notice.
            c.setNotificationUri(context.getContentResolver(), mBaseUri);
        }
        return c;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri result = null;
        // replace removes any row with the same primary key and then inserts, so saving a page
        // that already has a row overwrites that row. It returns -1 on failure, and the result is
        // then null.
        long rowID = db.replace(getTable(uri), "", values);
        if (rowID > -1) {
            notifyChange(mBaseUri, null);
            // Appends the row id to the request URI; for example, .../notes with row 5 gives
            // .../notes/5.
            result = Uri.withAppendedPath(uri, String.valueOf(rowID));
        }
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Notifies the base URI after every delete, even when no rows matched. update does the
        // same.
        int count = db.delete(getTable(uri), selection, selectionArgs);
        if (count > -1) {
            notifyChange(mBaseUri, null);
        }
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = db.update(getTable(uri), values, selection, selectionArgs);
        if (count > -1) {
            notifyChange(mBaseUri, null);
        }
        return count;
    }

    /**
     * Each operation can read the results of earlier operations through the shared results array.
     * If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls back
     * every change, but notices already sent are not withdrawn.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            int size = operations.size();
            results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                ContentProviderOperation operation = operations.get(i);
                results[i] = operation.apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    /**
     * Accepts only the two table names as the last path segment. Any other URI throws
     * IllegalArgumentException, including one with a row id appended, such as .../notes/5.
     */
    private static String getTable(@NonNull Uri uri) {
        String table = uri.getLastPathSegment();
        if (BOOKMARK_TABLE.equals(table) || NOTES_TABLE.equals(table)) {
            return table;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void notifyChange(@NonNull Uri uri, @Nullable ContentObserver observer) {
        Context c = getContext();
        if (c != null) {
            c.getContentResolver().notifyChange(uri, observer);
        }
    }
}
