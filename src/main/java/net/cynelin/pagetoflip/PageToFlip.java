/*
 * Holds library-wide static settings and startup. init must run before the rest. It reads the API
 * key and server index from the manifest meta-data, restores a saved access token as a request
 * header, then queues a sync task and syncs the push state. The other static methods store or
 * forward the error listener, the import filter and the push switch for other code to read.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.push.PushWrapper;

import org.json.JSONObject;

public class PageToFlip {

	private static final String META_API_KEY = "net.cynelin.pagetoflip.API_KEY";
	private static final String META_SERVER_KEY = "net.cynelin.pagetoflip.SERVER";
	private static final String FAIL_MESSAGE = "page2flip API Key not found in manifest. Please make sure to add <meta-data android:name=\"net.cynelin.pagetoflip.API_KEY\" android:value=\"your-api-key\" /> to your manifest file.";

	private static final String SERVER_LIVE = "https://distserver.page2flip.com";
	private static final String SERVER_PRE = "http://distserver-pre.page2flip.com";
	private static final String SERVER_TEST = "http://titanic.cynelin.net/distserver";
	/**
	 * Indexed by sServerIndex from the manifest: 0 for SERVER_LIVE, 1 for SERVER_PRE and 2 for
	 * SERVER_TEST.
	 */
	private static final String[] SERVERS = {SERVER_LIVE, SERVER_PRE, SERVER_TEST};

	private static String sApiKey;
	private static ErrorListener sErrorListener;
	/**
	 * Stays 0, the live server, when the meta-data has no server entry, since Bundle.getInt
	 * defaults to 0.
	 */
	private static int sServerIndex = 0;
	private static ImportClosure sImportClosure;

	public static void init(Context context) {

		try{
			PackageManager pm = context.getPackageManager();
			// Returns without setting a key and without throwing when there is no package manager.
			if (pm == null) {
				return;
			}
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null) {
				sApiKey = info.metaData.getString(META_API_KEY);
				sServerIndex = info.metaData.getInt(META_SERVER_KEY);
			} else {
				// This is caught below and rewrapped, so any failure to read the meta-data
				// surfaces as an IllegalStateException carrying FAIL_MESSAGE.
				throw new IllegalStateException();
			}
		}catch(Throwable e){
			throw new IllegalStateException(FAIL_MESSAGE, e);
		}

		// A key that is present but empty is rejected too.
		if(TextUtils.isEmpty(sApiKey)){
			throw new IllegalStateException(FAIL_MESSAGE);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String accessToken = prefs.getString("net.cynelin.pagetoflip.ACCESS_TOKEN", null);
		// A stored token is sent as the X-AccessCode header on later requests; no header is added
		// when the token is absent or empty.
		if(!TextUtils.isEmpty(accessToken)){
			HeaderProvider.addHeaderField("X-AccessCode", accessToken);
		}

		SyncTaskQueue.getInstance().add(SyncTask.newInstance(), context);
		PushWrapper.synchronizePushState(context);
	}

	public static String getApiKey() {
		return sApiKey;
	}

	public static void setPushEnabled(Context context){
		PushWrapper.setPushEnabled(context, true);
	}

	public static void setPushDisabled(Context context){
		PushWrapper.setPushEnabled(context, false);
	}

	public static boolean isPushEnabled(){
		return PushWrapper.isPushEnabled();
	}

	public static void setErrorListener(ErrorListener errorListener){
		PageToFlip.sErrorListener = errorListener;
	}

	public static void onError(Throwable throwable){
		if(sErrorListener != null){
			// Errors are dropped silently when no listener is set.
			sErrorListener.onError(throwable);
		}
	}

	public static String getServer() {
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return SERVERS[sServerIndex];
	}

	public static void setImportClosure(ImportClosure importClosure) {
		sImportClosure = importClosure;
	}

	public static ImportClosure getImportClosure() {
		return sImportClosure;
	}

	public interface ErrorListener{
		public void onError(Throwable throwable);
	}

	/**
	 * Filter asked, per JSON object, whether a category or document should be imported; here it is
	 * only stored and returned.
	 */
	public interface ImportClosure {
		boolean shouldImportCategory(JSONObject categoryJSONObject);
		boolean shouldImportDocument(JSONObject documentJSONObject);
	}
}
