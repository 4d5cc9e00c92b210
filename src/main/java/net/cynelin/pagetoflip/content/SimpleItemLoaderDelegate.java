/*
 * Runs the two queries that make up one category's contents and merges them into one ItemList.
 * loadInBackground first reads the child categories, then the documents of the category, each
 * ordered by "sort_key ASC" and each filtered by its own optional selection string; it runs on the
 * caller's thread, so the loaders call it from their background work. The two register/unregister
 * methods let a loader watch the whole authority, so a change anywhere in it counts as a change
 * for this list.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.Comparator;

public class SimpleItemLoaderDelegate {

    /**
     * Fixed to "<package name>.documents", the authority the query and observer URIs are built on.
     */
    private final String authority;
    private final ContentResolver mContentResolver;
    private final long mCategoryId;
    private final Comparator<Item> mComparator;
    private final String mDocumentSelection;
    private final String mCategorySelection;

    public SimpleItemLoaderDelegate(
        Context context,
        long categoryId,
        Comparator<Item> comparator,
        String documentSelection,
        String categorySelection) {

        mCategoryId = categoryId;
        mComparator = comparator;
        authority = context.getPackageName() + ".documents";
        mDocumentSelection = documentSelection;
        mCategorySelection = categorySelection;
        mContentResolver = context.getContentResolver();

    }

    /**
     * Categories come first and documents after, each in sort_key order; with a comparator the
     * whole merged list is re-sorted, so categories and documents may then interleave. A query
     * that returns no cursor adds nothing, and if both return none the list is empty rather than
     * null.
     */
    public ItemList loadInBackground() {

        final ItemList items = new ItemList();
        Uri uri;
        Cursor cursor;

        // Gather categories from database
        // content://authority/categories/ID/categories
        uri = (new Uri.Builder()).scheme("content")
                .authority(authority)
                .appendPath("categories")
                .appendPath(String.valueOf(mCategoryId))
                .appendPath("categories")
                .build();

        cursor = mContentResolver.query(
                uri,
                Category.getProjection(),
                mCategorySelection,
                null,
                "sort_key ASC");

        if (cursor != null) {
            // Force the cursor to execute its query
            cursor.getCount();

            // Category rows are added to the list before any document rows.
            items.addAll(Category.createArrayListFromCursor(cursor));
            cursor.close();
        }

        // Gather documents from database
        // content://authority/categories/ID/documents
        uri = (new Uri.Builder()).scheme("content")
                .authority(authority)
                .appendPath("categories")
                .appendPath(String.valueOf(mCategoryId))
                .appendPath("documents")
                .build();

        // Same category id, now under the "documents" path, with the document selection applied.
        cursor = mContentResolver.query(
                uri,
                Document.getProjection(),
                mDocumentSelection,
                null,
                "sort_key ASC");


        if (cursor != null) {
            // Force the cursor to execute its query
            cursor.getCount();

            // Create content objects list
            items.addAll(Document.createArrayListFromCursor(cursor));
            cursor.close();
        }

        // Sort list
        if (mComparator != null)
            Collections.sort(items, mComparator);

        // Return content list
        return items;
    }

    /**
     * Watches the authority's root URI with notifyForDescendants set to true, so any notified URI
     * under it, whether a category or a document, triggers the observer.
     */
    public void registerContentObserver(ContentObserver observer) {

        // content://authority/
        Uri uri = (new Uri.Builder()).scheme("content")
                .authority(authority)
                .build();

        mContentResolver.registerContentObserver(
            uri,
            true,
            observer);

    }

    /**
     * Must receive the same observer instance that was registered.
     */
    public void unregisterContentObserver(ContentObserver observer) {
        mContentResolver.unregisterContentObserver(observer);
    }
}
