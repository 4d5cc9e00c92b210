/*
 * Fetches an image URL over HTTP with headers from HeaderProvider, optionally forcing a cache-only
 * read, and turns failures into exceptions that carry the URL and header text.
 */
package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.network.HttpResponseException;

public class PabloDownloader extends OkHttpDownloader {

	public PabloDownloader(Context context) {
		super(context);
	}

	@Override
	public Response load(Uri uri, boolean localCacheOnly) throws IOException {
		HttpURLConnection connection = openConnection(uri);
		HeaderProvider.addPropertiesToConnection(connection);
		connection.setUseCaches(true);
		// Maximum age and staleness accept any cached copy however old, while only-if-cached rules
		// out the network.
		if (localCacheOnly)
			connection.setRequestProperty("Cache-Control","only-if-cached,max-age=" + Integer.MAX_VALUE + ",max-stale=" + Integer.MAX_VALUE);

		int responseCode = 0;
		String message = "url: " + connection.getURL();
		message += "\n" + HeaderProvider.toText();
		try {
			responseCode = connection.getResponseCode();
			message += "\nresponse message: " + connection.getResponseMessage();
		} catch (Throwable t){
			Log.e("load", "responseCode: " +responseCode + " message: " + message, t);
			// responseCode is still 0 here when getResponseCode itself threw; it holds the real
			// code only when reading the message failed.
			throw new HttpResponseException(message, responseCode, t);
		}

		// Redirects and errors alike, such as 404, become a ResponseException carrying the code
		// and server message.
		if (responseCode >= 300) {
			connection.disconnect();
			Log.e("load", "responseCode: " +responseCode + " message: " + message);
			throw new ResponseException(responseCode + " " + connection.getResponseMessage());
		}

		String responseSource = connection.getHeaderField(RESPONSE_SOURCE_OKHTTP);
		if (responseSource == null) {
			responseSource = connection.getHeaderField(RESPONSE_SOURCE_ANDROID);
		}

		boolean fromCache = Utils.parseResponseSourceHeader(responseSource);
		long contentLength = connection.getHeaderFieldInt("Content-Length", -1);
		return new Response(connection.getInputStream(), fromCache, contentLength);
	}
}
