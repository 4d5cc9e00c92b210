/*
 * Holds the fields shared by provider rows: id, title, description, language, logo URL, sort key
 * and parent category id. It moves these fields between a Cursor, a Bundle and a Parcel. A Parcel
 * carries a single Bundle keyed by the provider's column names, and reading goes back through
 * fromBundle, so both directions use the same keys.
 */
package net.cynelin.pagetoflip.content;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

public abstract class Item implements Parcelable {
	long mId;
	String mTitle;
	String mDescription;
	String mLanguage;
	String mLogoUrl;
	int mSortKey;
	int mParentId;
	/**
	 * The column order here fixes the cursor indexes that the Cursor constructor reads.
	 */
	private static final String[] projection = new String[] {
			DocumentsProvider.KEY_ID, DocumentsProvider.KEY_TITLE,
			DocumentsProvider.KEY_DESCRIPTION, DocumentsProvider.KEY_LOGO,
			DocumentsProvider.KEY_SORT_KEY, DocumentsProvider.KEY_CATEGORY_ID,
			DocumentsProvider.KEY_LANGUAGE };

	/**
	 * Column indexes come from positions in getProjection, not from the cursor's own column names.
	 * The cursor must therefore be queried with exactly this projection in this order; for
	 * example, title is read from index 1. getProjection is static, so this always uses Item's
	 * array.
	 */
	Item(Cursor cursor) {
		List<String> proj = Arrays.asList(getProjection());
		int id = proj.indexOf(DocumentsProvider.KEY_ID);
		int title = proj.indexOf(DocumentsProvider.KEY_TITLE);
		int descr = proj.indexOf(DocumentsProvider.KEY_DESCRIPTION);
		int logo = proj.indexOf(DocumentsProvider.KEY_LOGO);
		int sortKey = proj.indexOf(DocumentsProvider.KEY_SORT_KEY);
		int parentId = proj.indexOf(DocumentsProvider.KEY_CATEGORY_ID);
		int lang = proj.indexOf(DocumentsProvider.KEY_LANGUAGE);

		mId = cursor.getLong(id);
		mTitle = cursor.getString(title);
		mDescription = cursor.getString(descr);
		mLogoUrl = cursor.getString(logo);
		mSortKey = cursor.getInt(sortKey);
		mParentId = cursor.getInt(parentId);
		mLanguage = cursor.getString(lang);
	}

	/**
	 * The Parcel holds one Bundle, the one that writeToParcel wrote.
	 */
	Item(Parcel in) {
		this(in.readBundle());
	}

	Item(Bundle bundle) {
		fromBundle(bundle);
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getLogoUrl() {
		return mLogoUrl;
	}

	public int getSortKey() {
		return mSortKey;
	}

	public int getParentId() {
		return mParentId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeBundle(toBundle());
	}

	/**
	 * @return Bundle representing the item
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong(DocumentsProvider.KEY_ID, mId);
		bundle.putString(DocumentsProvider.KEY_TITLE, mTitle);
		bundle.putString(DocumentsProvider.KEY_DESCRIPTION, mDescription);
		bundle.putString(DocumentsProvider.KEY_LOGO, mLogoUrl);
		bundle.putInt(DocumentsProvider.KEY_SORT_KEY, mSortKey);
		bundle.putInt(DocumentsProvider.KEY_CATEGORY_ID, mParentId);
		bundle.putString(DocumentsProvider.KEY_LANGUAGE, mLanguage);
		return bundle;
	}

	public String toString() {
		// Prints the item as its Bundle.
		return "" + toBundle();
	}

	static public String[] getProjection() {
		return projection;
	}

	public void fromBundle(Bundle bundle) {
		fromBundleWithoutNotify(bundle);
	}

	@Deprecated
	public void fromBundleWithoutNotify(Bundle bundle) {
		// Missing keys read back as 0 for numbers and null for strings.
		mId = bundle.getLong(DocumentsProvider.KEY_ID);
		mTitle = bundle.getString(DocumentsProvider.KEY_TITLE);
		mDescription = bundle.getString(DocumentsProvider.KEY_DESCRIPTION);
		mLogoUrl = bundle.getString(DocumentsProvider.KEY_LOGO);
		mSortKey = bundle.getInt(DocumentsProvider.KEY_SORT_KEY);
		mParentId = bundle.getInt(DocumentsProvider.KEY_CATEGORY_ID);
		mLanguage = bundle.getString(DocumentsProvider.KEY_LANGUAGE);
	}
}
