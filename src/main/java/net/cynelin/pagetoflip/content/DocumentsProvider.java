/*
 * Exposes a SQLite database of documents and categories through content URIs whose authority is
 * the package name plus ".documents". onCreate builds the URI matcher and opens the database.
 * query, insert, update and delete then map each matched path code to a table and a selection,
 * narrowing it by a category or row id taken from the path. Every write and every returned cursor
 * is tied to the one base URI, so a change anywhere notifies all observers of the authority.
 * applyBatch runs operations inside one database transaction, and the nested helper creates both
 * tables and migrates them step by step when the schema version rises.
 */
package net.cynelin.pagetoflip.content;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DocumentsProvider extends ContentProvider
{
	public static final String KEY_ID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_LOGO = "logo";
	public static final String KEY_ZIP = "zip";
	public static final String KEY_WEB = "web";
	public static final String KEY_FILESIZE = "filesize";
	public static final String KEY_DOWNLOADED = "downloaded";

	/** sd card file path */
	public static final String KEY_SD = "sd_url";
	public static final String KEY_CATEGORY_ID = "category_id";
	@Deprecated
	public static final String KEY_COVER = "cover";
	public static final String KEY_LASTUPDATE = "lastupdate";
	public static final String KEY_LASTSYNC = "lastsync";
	public static final String KEY_SORT_KEY = "sort_key";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_STYLE = "style";
	public static final String KEY_NUM_CHILD_CAT = "num_child_cat";
	public static final String KEY_VERSION_CLIENT = "version_client";
	public static final String KEY_VERSION_SERVER = "version_server";
	public static final String KEY_VERSION_NOTIFY = "version_notify";
	public static final String KEY_SERVER_DELETED = "server_deleted";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ACCESS_WAY = "access_way";
	public static final String KEY_PURCHASE_ID = "purchase_id";
	public static final String KEY_PURCHASE_ID_SERVER = "purchase_id_server";
	public static final String KEY_ENTITY_NAME = "entity_name";
	public static final String KEY_ACCESS_LEVEL = "access_level";
	public static final String KEY_PREVIEW_URL = "preview_url";
	public static final String KEY_PRICE = "price";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_DOWNLOADED_DATE = "downloaded_date";
	
	/**
	 * Column name for the table-of-contents text; the schema 26 upgrade adds this column.
	 */
	public static final String KEY_TOC = "tocItems";

	public static final int ID_PURCHASE = 1;
	/**
	 * purchase id for a subscription
	 */
	public static final int ID_SUBSCRIPTION = 2;

	/**
	 * Match codes returned by the UriMatcher; each one selects a branch in the query, insert,
	 * update and delete switches. In paths with "*", path segment 1 is the category or document
	 * id.
	 */
	private static final int CODE_CATEGORIES = 0;
	private static final int CODE_CATEGORY = 1;
	private static final int CODE_CATEGORY_CATEGORIES = 2;
	private static final int CODE_CATEGORY_DOCUMENTS = 3;
	private static final int CODE_CATEGORY_DOCUMENT = 4;
	private static final int CODE_DOCUMENTS = 5;
	private static final int CODE_DOCUMENT = 6;
	private static final int CODE_LANGUAGES = 7;
	private static final int CODE_RAW = 8;
	private static final int CODE_DOCUMENTS_DISTINCT = 9;

	public static final String DOCUMENTS_TABLE = "documents";
	public static final String CATEGORIES_TABLE = "categories";

	/**
	 * Built in onCreate; maps an incoming URI to one of the CODE_ values, or to NO_MATCH.
	 */
	private UriMatcher matcher;

	/**
	 * Stays null when the database could not be opened, and onCreate then reports false.
	 */
	private SQLiteDatabase db;

	private Uri mBaseUri;

	@Override
	public boolean onCreate()
	{
		// Must be the same authority that ItemLoader builds, or its observer hears nothing.
		String authority = getContext().getPackageName() + ".documents";
		mBaseUri = new Uri.Builder().scheme("content").authority(authority)
				.build();
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, CATEGORIES_TABLE, CODE_CATEGORIES);
		// For example "categories/7" matches CODE_CATEGORY, and path segment 1 is "7".
		matcher.addURI(authority, CATEGORIES_TABLE + "/*", CODE_CATEGORY);
		matcher.addURI(authority, CATEGORIES_TABLE + "/*/" + CATEGORIES_TABLE,
				CODE_CATEGORY_CATEGORIES);
		matcher.addURI(authority, CATEGORIES_TABLE + "/*/" + DOCUMENTS_TABLE,
				CODE_CATEGORY_DOCUMENTS);
		matcher.addURI(authority, CATEGORIES_TABLE + "/*/" + DOCUMENTS_TABLE
				+ "/*", CODE_CATEGORY_DOCUMENT);
		matcher.addURI(authority, DOCUMENTS_TABLE, CODE_DOCUMENTS);
		matcher.addURI(authority, DOCUMENTS_TABLE + "_distinct", CODE_DOCUMENTS_DISTINCT);
		matcher.addURI(authority, DOCUMENTS_TABLE + "/*", CODE_DOCUMENT);
		matcher.addURI(authority, "raw", CODE_RAW);
		matcher.addURI(authority, "languages", CODE_LANGUAGES);
		SQLHelper dbHelper = new SQLHelper(getContext());
		// getWritableDatabase creates or upgrades the file through SQLHelper and can throw
		// SQLiteException; the error is logged instead of thrown.
		try {
		    db = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
		    db = null;
		    Log.e("", "Database Opening exception", e);
		}
		
		// A false result tells the platform the provider failed to start.
		return db == null ? false : true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Only CODE_CATEGORIES and CODE_DOCUMENTS delete rows. The other matched codes, and URIs
		// that match nothing, leave count at 0.
		int count = 0;
		switch (matcher.match(uri))
		{
		case CODE_CATEGORIES:
			count = db.delete(CATEGORIES_TABLE, selection, selectionArgs);
			break;
		case CODE_CATEGORY:
			break;
		case CODE_CATEGORY_CATEGORIES:// sub categories
			break;
		case CODE_CATEGORY_DOCUMENTS:
			break;
		case CODE_CATEGORY_DOCUMENT:
			break;
		case CODE_DOCUMENTS:
			count = db.delete(DOCUMENTS_TABLE, selection, selectionArgs);
			break;
		case CODE_DOCUMENT:
			break;
		}// END :: switch
		// count is never negative here, so a notification is sent after every call, even one that
		// deleted nothing.
		if(count > -1)
		{
			getContext().getContentResolver().notifyChange(mBaseUri, null);
		}
		return count;
	}/* delete */

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any URI.
		return null;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// -1 means nothing was inserted; db.replace also returns -1 when the write fails.
		long rowID = -1;
		switch (matcher.match(uri))
		{
		case CODE_CATEGORIES:
			// replace is INSERT OR REPLACE, so a row whose _id already exists is overwritten
			// rather than rejected.
			rowID = db.replace(CATEGORIES_TABLE, "", values);
			break;
		case CODE_CATEGORY:
			break;
		case CODE_CATEGORY_CATEGORIES:// sub categories
			break;
		case CODE_CATEGORY_DOCUMENTS:
			// Takes the category from the path and overrides any caller value in the passed
			// ContentValues. For example, categories/5/documents stores category_id "5".
			values.put(KEY_CATEGORY_ID, uri.getPathSegments().get(1));
			rowID = db.replace(DOCUMENTS_TABLE, "", values);
			break;
		case CODE_CATEGORY_DOCUMENT:
			break;
		case CODE_DOCUMENTS:
			rowID = db.replace(DOCUMENTS_TABLE, "", values);
			break;
		case CODE_DOCUMENT:
			break;
		}// END :: switch

		Uri _uri = null;
		// Unhandled codes and failed writes return null and send no notification.
		if (rowID > -1)
		{

			getContext().getContentResolver().notifyChange(mBaseUri, null);

			// Appends the new row id to the request URI. For example, .../documents with row 42
			// gives .../documents/42.
			_uri = Uri.withAppendedPath(uri, String.valueOf(rowID));
		}
		return _uri;
	}// END :: insert

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
	    
		// CODE_CATEGORY, CODE_CATEGORY_DOCUMENT and unmatched URIs fall through and return null.
		Cursor c = null;
		switch (matcher.match(uri))
		{
		case CODE_CATEGORIES:
			c = db.query(CATEGORIES_TABLE, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case CODE_CATEGORY_CATEGORIES:// sub categories
			// A non-numeric path segment makes Integer.valueOf throw NumberFormatException.
			int category_id = Integer.valueOf(uri.getPathSegments().get(1));
			// With selection "language = ?" and id 3, this gives "(language = ?) AND  category_id
			// = 3 ", and the caller's selectionArgs still fill the "?".
			selection = buildSelection(selection, KEY_CATEGORY_ID, category_id);
			c = db.query(CATEGORIES_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_CATEGORY_DOCUMENTS:
			int categoryId = Integer.valueOf(uri.getPathSegments().get(1));
			selection = buildSelection(selection, KEY_CATEGORY_ID, categoryId);
			c = db.query(DOCUMENTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_DOCUMENTS:
		    
			c = db.query(DOCUMENTS_TABLE, projection, selection, selectionArgs,
					null, null, sortOrder);
			break;
		case CODE_DOCUMENTS_DISTINCT:
            // The distinct flag drops duplicate rows among the projected columns; the limit is
            // null.
            c = db.query(true, DOCUMENTS_TABLE, projection, selection, selectionArgs,
                    null, null, sortOrder,null);
            break;
		case CODE_DOCUMENT: // one document specified by id
			int doc_id = Integer.valueOf(uri.getPathSegments().get(1));
			// The caller's selection is replaced by an _id match built from path segment 1.
			selection = String.format("%s = %s", KEY_ID, doc_id);
			c = db.query(DOCUMENTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CODE_CATEGORY_DOCUMENT:
			break;
		case CODE_LANGUAGES:// distinct rows, e.g. available language codes
		    // The projection decides what counts as a duplicate; for example, a projection of just
		    // the language column returns each language once.
		    c = db.query(true, DOCUMENTS_TABLE, projection, selection, selectionArgs,
                    null, null, sortOrder,null);
			break;
		case CODE_RAW:// selection is a raw SQL query
            // The selection string is run as a complete SQL query, and selectionArgs are not used.
            c = db.rawQuery(selection, null);
            break;
		}// END :: switch

		if (c != null)
		{
			// Any notifyChange on the base URI marks this cursor's content as changed.
			c.setNotificationUri(getContext().getContentResolver(), mBaseUri);
		}
		return c;
	}// END :: query

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		int count = 0;
		long category_id;
		long id2Update;
		// Holds the selection built from the path; it replaces or extends the caller's.
		String _selection = null;
		switch (matcher.match(uri))
		{
		case CODE_CATEGORIES:
			count = db.update(CATEGORIES_TABLE, values, selection, selectionArgs);
			break;
		case CODE_CATEGORY:
			// For example, categories/7 updates the row where _id = 7; the caller's selection and
			// args are ignored.
			category_id = Integer.valueOf(uri.getPathSegments().get(1));
			_selection = String.format("%s = %s", KEY_ID, category_id);
			count = db.update(CATEGORIES_TABLE, values, _selection, null);
			break;
		case CODE_CATEGORY_CATEGORIES:
			category_id = Integer.valueOf(uri.getPathSegments().get(1));
			_selection = buildSelection(selection, KEY_CATEGORY_ID, category_id);
			count = db.update(CATEGORIES_TABLE, values, _selection, selectionArgs);
			break;
		case CODE_CATEGORY_DOCUMENTS:
			category_id = Integer.valueOf(uri.getPathSegments().get(1));
			_selection = buildSelection(selection, KEY_CATEGORY_ID, category_id);
			count = db.update(DOCUMENTS_TABLE, values, _selection, selectionArgs);
			break;
		case CODE_CATEGORY_DOCUMENT:
			category_id = Integer.valueOf(uri.getPathSegments().get(1));
			// Path segment 3 is the document id. For example, categories/5/documents/9 sets
			// category_id 5 in values and updates the document where _id = 9.
			id2Update = Integer.valueOf(uri.getPathSegments().get(3));
			values.put(KEY_CATEGORY_ID, category_id);
			_selection= String.format("%s = %s", KEY_ID, id2Update);
			count = db.update(DOCUMENTS_TABLE, values, _selection, null);
			break;
		case CODE_DOCUMENT:
			id2Update = Integer.valueOf(uri.getPathSegments().get(1));
			_selection= String.format("%s = %s", KEY_ID, id2Update);
			count = db.update(DOCUMENTS_TABLE, values, _selection, null);
			break;
		case CODE_RAW:// selection is a raw SQL statement
            // executeUpdateDelete exists from Honeycomb and returns the number of affected rows.
            // The older execSQL path returns nothing, so count stays 0 there.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                count = db.compileStatement(selection).executeUpdateDelete();
            }
            else {
                db.execSQL(selection);
            }
            break;
		// CODE_DOCUMENTS, CODE_DOCUMENTS_DISTINCT, CODE_LANGUAGES and unmatched URIs all update
		// the documents table with the caller's selection.
		default:
		    count = db.update(DOCUMENTS_TABLE, values, selection, selectionArgs);	
		}
		// An update count is never negative, so every call notifies observers of the base URI.
		if(count > -1)
		{
			getContext().getContentResolver().notifyChange(mBaseUri, null);
			
		}
		return count;
	}

	@Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException 
    {
        // If any operation throws, setTransactionSuccessful is skipped, and endTransaction rolls
        // back every operation in the batch.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) 
            {
                // Each operation receives the earlier results for back references. It calls back
                // into this provider's insert, update or delete, which use the same db on the same
                // thread, so they join this transaction.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
	
	/**
	 * ANDs "column = value" onto the caller's selection and puts the caller's part in parentheses.
	 * The value is inlined as text; for example, a null selection with category_id 5 gives "
	 * category_id = 5 ".
	 */
	private String buildSelection(String selection, String columnName,
			Object value)
	{
		if (selection == null)
		{
			selection = "";
		}
		else
		{
			selection = "(" + selection + ") AND ";
		}
		selection += String.format(" %s = %s ", columnName, value);

		return selection;
	}// END :: buildSelection

	/**
	 * Creates and migrates the two tables for the database file; onCreate uses it once to open db.
	 */
	private class SQLHelper extends SQLiteOpenHelper
	{
		/**
		 * Raising this number makes the next open run onUpgrade; lowering it runs onDowngrade.
		 */
		private static final int SCHEMA_VERSION = 26;

		private static final String DB_NAME = "documents.db";

        /**
         * Already lists every column the ALTER steps add, so a fresh install gets the full schema
         * directly.
         */
        private static final String DB_CREATE_DOCUMENTS = "create table IF NOT EXISTS "
			    + DOCUMENTS_TABLE
			    + " (_id INTEGER primary key, title TEXT, description TEXT, logo TEXT, "
			    + "zip TEXT, web TEXT, cover TEXT, category_id INTEGER, filesize INTEGER, downloaded BOOLEAN, "
			    + "sd_url TEXT, lastupdate INTEGER, lastsync INTEGER, sort_key INTEGER, language TEXT, version_client INTEGER, version_server INTEGER, version_notify INTEGER, "
			    + "server_deleted BOOLEAN, password TEXT, access_way INTEGER, entity_name TEXT, access_level TEXT, purchase_id_server TEXT, preview_url TEXT"
			    + ", price TEXT"
			    + ", tags TEXT"
			    + ", downloaded_date INTEGER"
			    + ", tocItems TEXT"
			    + ", purchase_id TEXT); ";

		/**
		 * Has no IF NOT EXISTS; onUpgrade and onDowngrade drop the table before running it.
		 */
		private static final String DB_CREATE_CATEGORIES = "create table "
				+ CATEGORIES_TABLE
				+ " (_id INTEGER primary key, title TEXT, description TEXT, logo TEXT, sort_key INTEGER, lastupdate INTEGER, num_child_cat INTEGER, category_id INTEGER, style INTEGER, language TEXT); ";

		public SQLHelper(Context context)
		{
			super(context, DB_NAME, null, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DB_CREATE_CATEGORIES);
			db.execSQL(DB_CREATE_DOCUMENTS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Categories are dropped and recreated on every upgrade, so their rows are lost.
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
			db.execSQL(DB_CREATE_CATEGORIES);
			
			// From below 17, documents are rebuilt at the latest schema and the ALTER steps are
			// skipped. Otherwise each step whose version lies above old and at or below new runs
			// in ascending order; for example, 20 to 26 runs 22, 23, 24, 25 and 26. No step exists
			// for 21.
			if(oldVersion <17 && newVersion >= 17)
			{
				db.execSQL("DROP TABLE IF EXISTS " + DOCUMENTS_TABLE);
                db.execSQL(DB_CREATE_DOCUMENTS);
			}else{
			    if(oldVersion < 18 && newVersion >= 18)
			    {
			        upgradeTo18(db);
			    }	
			    if(oldVersion < 19 && newVersion >= 19)
			    {
			        upgradeTo19(db);
			    }	
			    if(oldVersion < 20 && newVersion >= 20)
	            {
	                upgradeTo20(db);
	            }	 
			    if(oldVersion < 22 && newVersion >= 22)
			    {
			        upgradeTo22(db);
			    }   
			    if(oldVersion < 23 && newVersion >= 23)
                {  
			        upgradeTo23(db);
			    }
			    if(oldVersion < 24 && newVersion >= 24)
			    {  
			        upgradeTo24(db);
			    } 
			    if(oldVersion < 25 && newVersion >= 25)
			    {  
			        upgradeTo25(db);
			    } 
			    if(oldVersion < 26 && newVersion >= 26)
			    {  
			        upgradeTo26(db);
			    } 
			    
			}// END :: if

		}// END :: onUpgrade
		
		private void upgradeTo18(SQLiteDatabase db)
		{
            db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_ENTITY_NAME + " TEXT");
            db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_ACCESS_LEVEL + " TEXT");
		}
		
		private void upgradeTo19(SQLiteDatabase db)
        {
		    db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_ACCESS_WAY + " INTEGER");
		}
		
		 private void upgradeTo20(SQLiteDatabase db)
	        {
		        db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_PREVIEW_URL + " TEXT");
		    }
        private void upgradeTo22(SQLiteDatabase db)
            {
                // The default is the clock value at upgrade time baked into the DDL, so every
                // existing row gets that same timestamp.
                db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_LASTSYNC + " INTEGER DEFAULT " + System.currentTimeMillis());
            }     
        private void upgradeTo23(SQLiteDatabase db)
            {
                db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_PRICE + " TEXT");
            }   
        private void upgradeTo24(SQLiteDatabase db)
            {
                db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_TAGS + " TEXT");
            }   
        private void upgradeTo25(SQLiteDatabase db)
            {
                // As for lastsync, existing rows all receive the time of the upgrade.
                db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_DOWNLOADED_DATE + " INTEGER DEFAULT " + System.currentTimeMillis());
            }   
        private void upgradeTo26(SQLiteDatabase db)
            {
                db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD "+ KEY_TOC + " TEXT ");
            }             

		/**
		 * Both tables are dropped and recreated empty at the current schema, so all data is lost.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DOCUMENTS_TABLE);
			onCreate(db);
		}

	}// END :: class SQLHelper
}// END :: class DocumentsProvider
