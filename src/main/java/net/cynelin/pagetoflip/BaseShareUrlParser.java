/*
 * Extracts an identifier from a shared link: for http or https URLs it is the last path segment,
 * and for any other scheme it is the first path segment, or null if there is none.
 */
package net.cynelin.pagetoflip;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.List;

public class BaseShareUrlParser {

	public final String parse(String url) {
		return URLUtil.isNetworkUrl(url) ? parseHttp(url) : parseCustom(url);
	}

	protected String parseCustom(String url) {
		String result = null;
		List<String> segments = Uri.parse(url).getPathSegments();
		if (segments.size() > 0) {
			result = segments.get(0);
		}
		return result;
	}

	protected String parseHttp(String url) {
		return TextUtils.isEmpty(url) ? null : Uri.parse(url).getLastPathSegment();
	}
}
