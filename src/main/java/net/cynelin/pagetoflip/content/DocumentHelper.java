/*
 * Synchronises the local documents content provider with a JSON catalogue from the server. It
 * parses categories and releases, turns them into content provider insert, update and delete
 * operations, and applies them in two batches. update resets the static counters and timestamp,
 * clears categories, reads the local version table, then builds and applies everything else. Every
 * builder method reads that static state, so it only gives correct results when called inside
 * update, which is synchronized to keep calls from overlapping. The sync timestamp written to each
 * synced document is what the final cleanup uses to tell stale rows from current ones.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.purchase.PriceUpdaterWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHelper {


    /**
     * Preference key. It is set to true only after a sync finishes without an exception, so until
     * then every sync counts as the first load.
     */
    public static final String FIRST_SYNC_DONE = "first_sync_done";
    /**
     * Format strings appended to the server address, where %s takes the document or category id;
     * e.g. id 42 gives server + /rest/cover/42.
     */
    private static final String ZIP_URL = "/rest/download/release/%s/native-android";
    private static final String DOCUMENT_COVER_URL = "/rest/cover/%s";
    private static final String CATEGORY_COVER_URL = "/rest/cover/category/%s";

    /**
     * Start time of the current sync. It is written as lastsync on every synced document and used
     * by both cleanup steps.
     */
    private static long sStartUpdateMillis;
    /**
     * Maps a local document id to {version_notify, downloaded}; loadClientVersions fills it before
     * documents are compared.
     */
    private static LongSparseArray<int[]> sClientVersions;
    /**
     * Counters returned by update: new or newer documents that are not downloaded, and newer
     * versions of downloaded documents.
     */
    private static int sNewVersions;
    private static int sNewDownloadedVersions;
    /**
     * True when FIRST_SYNC_DONE is not yet set; new documents are then stored as current and not
     * counted.
     */
    private static boolean sFirstLoad;

    /**
     * Returns {newer downloaded documents, new or newer documents not downloaded}, or {0, 0} if
     * parsing or any batch throws. Missing categories or releases arrays are treated as empty.
     */
    public synchronized static int[] update(Context context,String json) {

        String authority = getAuthority(context);
        
        try {
            final JSONObject meta = ConvenientJSONObject.createJSONObject(json);
            final JSONArray categories = meta.optJSONArray("categories");
            final JSONArray topLevelDocs = meta.optJSONArray("releases");
            SharedPreferences defaultSharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            sStartUpdateMillis=System.currentTimeMillis();
            sNewVersions=0;
            sNewDownloadedVersions=0;
            sFirstLoad = !defaultSharedPreferences.getBoolean(FIRST_SYNC_DONE, false);

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // Categories are deleted in their own batch, committed before the rest, so they stay
            // deleted if a later step throws. Rows with _id -1 are kept.
            operations.addAll(buildCategoryCleanupStatement(authority));
            context.getContentResolver().applyBatch(authority, operations);

            // Must run before buildDocumentStatements, which reads sClientVersions to choose
            // between insert and update.
            loadClientVersions(context);
            
            operations = new ArrayList<ContentProviderOperation>();
            operations.addAll(buildCategoryStatements(context,authority, categories));
            operations.addAll(buildDocumentStatements(context,authority, topLevelDocs));
            // Both cleanups come after the inserts and updates in the same batch. Those set
            // lastsync to sStartUpdateMillis, so only documents missing from this feed still have
            // an older lastsync. If the delete ran earlier, it would remove existing undownloaded
            // documents before their updates.
            operations.addAll(buildDocumentCleanupStatement(authority));
            operations.add(markServerDeletedDocuments(authority));
            context.getContentResolver().applyBatch(authority, operations);
            // Runs after the batch, once appendValuesForDocument has registered every non-empty
            // purchase id.
            PriceUpdaterWrapper.update(context);
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            // Reached only when nothing above threw, so after a failed sync the next one is still
            // treated as the first load.
            edit.putBoolean(FIRST_SYNC_DONE, true);
            edit.apply();
            return new int[]{sNewDownloadedVersions,sNewVersions};
        } catch (Exception ex) {
            ex.printStackTrace();
            PageToFlip.onError(ex);
        }
        return new int[]{0, 0};
    }
    private static String getAuthority(Context context) {
        return context.getPackageName() + ".documents";
    }

    /**
     * Reads id, version_notify and downloaded for every local document. A null cursor leaves
     * sClientVersions as it was after any earlier call.
     */
    private static void loadClientVersions(Context context) {
        final Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(getAuthority(context))
                .appendPath("documents")
                .build();
        Cursor c = context.getContentResolver().query(uri, new String[]{"_id","version_notify","downloaded"}, null, null, null);
        if(c != null){
            try {
                final int count = c.getCount();
                sClientVersions=new LongSparseArray<int[]>(count);
                while (c.moveToNext()){
                    final long id = c.getLong(0);
                    final int version = c.getInt(1);
                    final int downloaded = c.getInt(2);
                    sClientVersions.put(id,new int[]{version,downloaded});
                }
            }finally {
                c.close();
            }
        }
    }

    private static Collection<? extends ContentProviderOperation> buildDocumentCleanupStatement(String authority) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(1);
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("documents")
                .build();
        // IS NOT 1 also matches a NULL downloaded value. E.g. with a start time of 1000, an
        // undownloaded row last synced at 500 is deleted, while a downloaded one survives for
        // markServerDeletedDocuments.
        final String selection = "lastsync < ? AND downloaded IS NOT 1";
        final String[] selectionArgs = new String[]{String.valueOf(sStartUpdateMillis)};
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection, selectionArgs).build());
        return operations;
    }

    protected static Collection<? extends ContentProviderOperation> buildCategoryCleanupStatement(String authority) {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(1);
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("categories")
                .build();
        operations.add(ContentProviderOperation.newDelete(uri).withSelection("_id IS NOT -1", null).build());
        return operations;
    }
    /**
     * Builds operations for each category the import closure allows, or for all of them when no
     * closure is set. A rejected category also drops its child categories and documents, since
     * they are only reached through it.
     */
    private static Collection<? extends ContentProviderOperation> buildCategoryStatements(Context context,String authority, JSONArray categories) throws JSONException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                if(PageToFlip.getImportClosure()==null || PageToFlip.getImportClosure().shouldImportCategory(category)){
                    operations.addAll(buildSingleCategoryStatement(context,authority, category));
                }
            }
        }
        return operations;
    }
    private static Collection<? extends ContentProviderOperation> buildSingleCategoryStatement(Context context,String authority, JSONObject category) throws JSONException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("categories")
                .build();

        // Children are built first only so they can be counted; the parent insert is still placed
        // ahead of them in the list.
        Collection<? extends ContentProviderOperation> childOperations=buildCategoryStatements(context,authority,category.optJSONArray("childCategories"));

        // numChilds counts operations, not categories: each descendant category insert plus the
        // statements for their documents. For example, one child holding two documents gives 3.
        int numChilds = childOperations.size();
        operations.add(appendValuesForCategory(ContentProviderOperation.newInsert(uri), category,numChilds)
                .build());
        operations.addAll(childOperations);
        operations.addAll(buildDocumentStatements(context,authority, category.optJSONArray("releases")));
        return operations;
    }
    private static ContentProviderOperation.Builder appendValuesForCategory(ContentProviderOperation.Builder contentProviderOperationBuilder, JSONObject category,int numChilds) {
        // Missing numeric fields become 0 through optInt, except style, which defaults to -1.
        int id = category.optInt("id");
        return contentProviderOperationBuilder
                .withValue("_id", id)
                .withValue("category_id", category.optInt("parent"))
                .withValue("sort_key", category.optInt("sortkey"))
                .withValue("title", category.optString("name"))
                .withValue("lastupdate", category.optString("lastupdate"))
                .withValue("description", category.optString("description"))
                .withValue("logo", String.format(PageToFlip.getServer() + CATEGORY_COVER_URL,id))
                .withValue("language", category.optString("language"))
                .withValue("style", category.optInt("style",-1))
                .withValue("num_child_cat", numChilds);
    }

    private static Collection<? extends ContentProviderOperation> buildDocumentStatements(Context context,String authority, JSONArray documents) throws JSONException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if (documents != null) {
            for (int i = 0; i < documents.length(); i++) {
                final JSONObject document = documents.getJSONObject(i);
                if(PageToFlip.getImportClosure()==null || PageToFlip.getImportClosure().shouldImportDocument(document)) {
                    // Relies on loadClientVersions having filled sClientVersions. If it is still null
                    // this throws, and update() returns {0, 0}.
                    final int[] clientVersion = sClientVersions.get(document.optLong("id"));
                    // A document unknown locally is inserted, and counted as new except on the
                    // first sync.
                    if(clientVersion==null){
                        operations.add(buildSingleDocumentInsertStatement(context,authority, document));
                        if(!sFirstLoad){
                            sNewVersions++;
                        }
                    }else{
                        operations.add(buildSingleDocumentUpdateStatement(context,authority, document));
                        // Compares the local version_notify with the server version. E.g. local 3
                        // and server 5 with downloaded 1 raises sNewDownloadedVersions, while
                        // downloaded 0 raises sNewVersions. An equal or lower server version
                        // counts nothing.
                        if(clientVersion[0] < document.optInt("versionnumber")) {
                            if (clientVersion[1] == 0) {
                                sNewVersions++;
                            } else {
                                sNewDownloadedVersions++;
                            }
                        }
                    }

                }
            }
        }
        return operations;
    }

    private static ContentProviderOperation buildSingleDocumentInsertStatement(Context context,String authority, JSONObject document) {
        final Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("documents")
                .build();

        // On the first sync both version columns get the server version, so later version_notify
        // checks see nothing newer. Otherwise -1 is stored, which is below any non-negative server
        // version.
        return appendValuesForDocument(context,ContentProviderOperation.newInsert(uri), document)
                .withValue("version_client", sFirstLoad ? document.optInt("versionnumber") : -1)
                .withValue("version_notify", sFirstLoad ? document.optInt("versionnumber") : -1)
                .build();
    }
    /**
     * Targets the row by the id in the path and sets neither version_client nor version_notify, so
     * local version tracking survives the update.
     */
    private static ContentProviderOperation buildSingleDocumentUpdateStatement(Context context,String authority, JSONObject document) {
        final Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("documents")
                .appendPath(String.valueOf(document.optInt("id")))
                .build();
        return appendValuesForDocument(context,ContentProviderOperation.newUpdate(uri), document)
                .build();
    }

    private static ContentProviderOperation.Builder appendValuesForDocument(
            Context context,ContentProviderOperation.Builder contentProviderOperationBuilder,
                                                                            JSONObject document) {
        // A missing id reads as 0 through optInt.
        final long id = document.optInt("id");
        final int version = document.optInt("versionnumber");
        final String web = document.optString("urlToWebView");
        final String purchase_id = document.optString("purchase_id");
        // preview_url is null unless previewAvailable is true, in which case it reuses the web
        // view URL.
        final String previewUrl = document.optBoolean("previewAvailable")?web:null;
        // Purchase ids are registered here, while statements are being built and before the batch
        // is applied.
        if(!TextUtils.isEmpty(purchase_id)){
            PriceUpdaterWrapper.add(context,id,purchase_id);
        }
        // lastsync is stamped with sStartUpdateMillis so the cleanups spare this row.
        // server_deleted is reset to false so a document that reappears in the feed is no longer
        // flagged. Because of the string concatenation, tags and tocItems are stored as JSON text,
        // or as the string "null" when the array is missing.
        return contentProviderOperationBuilder
                .withValue("_id", id)
                .withValue("category_id", document.optInt("category"))
                .withValue("sort_key", document.optInt("sortkey"))
                .withValue("title", document.optString("name"))
                .withValue("description", document.optString("description"))
                .withValue("logo", String.format(PageToFlip.getServer() + DOCUMENT_COVER_URL,id))
                .withValue("web", web)
                .withValue("preview_url",previewUrl)
                .withValue("zip",String.format(PageToFlip.getServer() + ZIP_URL,id))
                .withValue("cover", document.optString("urlToWebCover"))
                .withValue("lastsync", sStartUpdateMillis)
                .withValue("lastupdate", document.optString("lastupdate"))
                .withValue("language", document.optString("language"))
                .withValue("version_server", version)
                .withValue("entity_name", document.optString("entityName"))
                .withValue("access_level", document.optString("accessLevel"))
                .withValue("tags", ""+document.optJSONArray("tags"))
                .withValue("tocItems", ""+document.optJSONArray("tocItems"))
                .withValue("server_deleted", false)
                .withValue("purchase_id_server", purchase_id);
    }
    /**
     * After the delete, the only documents still older than this sync are downloaded ones missing
     * from the feed. They are kept but flagged server_deleted with version_server -1.
     */
    private static ContentProviderOperation markServerDeletedDocuments(String authority) {
        final Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("documents")
                .build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        String selection = "lastsync < " + sStartUpdateMillis;
        return builder
                .withSelection(selection,null)
                .withValue("version_server",-1)
                .withValue("server_deleted",true)
                .build();
    }
}
