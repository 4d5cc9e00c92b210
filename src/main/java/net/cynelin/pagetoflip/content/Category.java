/*
 * Models a category item that adds an integer style to Item's fields. A Category is built from a
 * cursor row queried with the combined projection, or restored from a Bundle or Parcel. toBundle
 * and fromBundleWithoutNotify carry the style alongside the parent's fields.
 * createArrayListFromCursor turns every row of a query into a Category, and equality depends only
 * on the id.
 */
package net.cynelin.pagetoflip.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Category extends Item {
    private static final String[] projection = {DocumentsProvider.KEY_STYLE};
    public static final Parcelable.Creator<Category> CREATOR
            = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
    private int mStyle;

    public Category(Cursor cursor) {
        super(cursor);

        // The style column index is its position in the combined projection, which puts Item's
        // columns first, so the cursor must have been queried with getProjection(). If Item has 5
        // columns, style is read from index 5.
        int cn = Arrays.asList(getProjection()).indexOf(DocumentsProvider.KEY_STYLE);
        mStyle = cursor.getInt(cn);
    }

    public Category(android.os.Parcel in) {
        // The parcel is read as one Bundle and passed to the Bundle constructor.
        this(in.readBundle());
    }

    public Category(Bundle bundle) {
        super(bundle);
    }

    public int getStyle() {
        return mStyle;
    }

    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putInt(DocumentsProvider.KEY_STYLE, mStyle);
        return bundle;
    }

    public void fromBundleWithoutNotify(Bundle bundle) {
        super.fromBundleWithoutNotify(bundle);

        mStyle = bundle.getInt(DocumentsProvider.KEY_STYLE);
    }


    public static ItemList createArrayListFromCursor(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("cursor==null");
        }
        // A cursor that was already advanced is rewound, so moveToNext starts at the first row; an
        // empty cursor yields an empty list.
        if (!cursor.isBeforeFirst()) {
            cursor.moveToPosition(-1);
        }
        ItemList arrayList = new ItemList();
        while (cursor.moveToNext()) {
            arrayList.add(new Category(cursor));
        }
        return arrayList;
    }


    public static String[] getProjection() {
        String[] parentProjection = Item.getProjection();
        // Copies the parent columns and appends this class's own; with p parent columns the result
        // has p+1 entries, with KEY_STYLE at index p.
        String[] newProjection = Arrays.copyOf(parentProjection, parentProjection.length + projection.length);
        System.arraycopy(projection, 0, newProjection, parentProjection.length, projection.length);
        return newProjection;
    }

    public static void create(Context context, long id, String title, String description, String language, String logoUrl, int sortKey, int categoryId, int style) {

        ItemUtils.insertCategory(context, id, title, description, language, logoUrl, sortKey, categoryId, style);
    }


    public boolean equals(Object o) {
        return (o instanceof Category) && ((Category) o).mId == mId;
    }

    public int hashCode() {
        // The long id is truncated to int, so distinct ids can share a hash while equals still
        // tells them apart.
        return (int) mId;
    }
}
