/*
 * Finds which document languages exist, using the app's documents content provider, and passes
 * them to a listener from the thread that runs it. With no stored country code it reads the
 * language column from the distinct-documents path. Otherwise it sends raw SQL through the raw
 * path: first the category titled with the country code, then all categories below it, then the
 * distinct languages of documents in them. Cursors are closed before the listener is called.
 */
package net.cynelin.pagetoflip.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

import net.cynelin.pagetoflip.CountryChooserFragment;
import net.cynelin.pagetoflip.util.IOUtils;

public class LanguagesRequest implements Runnable {

    private final OnLanguagesListener mListener;
    private final ContentResolver mResolver;
    private final Uri mUri;
    /**
     * Read once at construction, so a country chosen later needs a new request.
     */
    private final String mCountryCode;

    public LanguagesRequest(Context context, OnLanguagesListener listener) {
        this.mResolver = context.getContentResolver();
        this.mCountryCode = PreferenceManager.getDefaultSharedPreferences(context).getString(CountryChooserFragment.PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY, "");
        this.mListener = listener;
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".documents")
                .appendPath(TextUtils.isEmpty(this.mCountryCode) ? "documents_distinct" : "raw");
        mUri = uriBuilder.build();
    }

    @Override
    public void run() {
        String selection;
        Cursor cDoc = null;
        Cursor cTemp = null;

        ArrayList<String> languages = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(mCountryCode)) {
                cDoc = mResolver.query(mUri, new String[]{"language"}, null, null, null);
            } else {
                // sqlEscapeString wraps the code in single quotes and doubles any quote inside it.
                selection = " SELECT _id FROM categories WHERE title = " + DatabaseUtils.sqlEscapeString(mCountryCode);
                cTemp = mResolver.query(mUri, null, selection, null, null);
                if (cTemp != null && cTemp.moveToFirst()) {
                    ArrayList<Long> categoryIds = getSubCategories(cTemp.getLong(0));
                    cTemp.close();

                    if (categoryIds.size() > 0) {

                        // Languages of the documents in the selected country's categories
                        selection = " SELECT DISTINCT language FROM documents"
                                + " WHERE documents.category_id IN ( " + String.valueOf(categoryIds.get(0));
                        for (int i = 1; i < categoryIds.size(); i++) {
                            selection = selection + " , " + String.valueOf(categoryIds.get(i));
                        }
                        selection = selection + " ) ";
                        cDoc = mResolver.query(mUri, null, selection, null, null);
                    }
                }
            }
            if (cDoc != null) {
                while (cDoc.moveToNext()) {
                    String language = cDoc.getString(0);
                    // Null or empty language values are dropped.
                    if (!TextUtils.isEmpty(language)) {
                        languages.add(language);
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(cDoc);
            IOUtils.closeQuietly(cTemp);
        }
        // Reached only when no query throws; an empty array is passed when nothing matched or no
        // category had the country code as its title.
        mListener.onLanguages(languages.toArray(new String[languages.size()]));
    }

    /**
     * Returns the given id followed, depth first, by every category below it, with one query per
     * category; 4 with children 7 and 9 gives [4, 7, the ids below 7, 9, the ids below 9].
     */
    private ArrayList<Long> getSubCategories(long categoryId) {
        ArrayList<Long> list = new ArrayList<>();
        list.add(categoryId);

        String selection = " SELECT _id FROM categories WHERE category_id = " + categoryId;
        Cursor c = mResolver.query(mUri, null, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                list.addAll(getSubCategories(c.getLong(0)));
            }
            c.close();
        }

        return list;
    }

    public static interface OnLanguagesListener {
        void onLanguages(String[] languages);
    }
}
