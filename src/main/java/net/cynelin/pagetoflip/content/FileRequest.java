/*
 * Reads the bytes of a network URL or a local file path on whichever thread runs it, and hands the
 * result to a listener that is held only weakly. The stream goes through Converter.toByteArray
 * with the optional pass bytes. On failure the listener still gets a callback, with null bytes,
 * along with the tag given at construction.
 */
package net.cynelin.pagetoflip.content;

import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.Converter;
import net.cynelin.pagetoflip.util.IOUtils;

public class FileRequest implements Runnable {
	private final Object mTag;
	private final String mUrl;
	private final byte[] mPassBytes;
	/**
	 * Weakly held, so a listener that is collected before the load finishes gets no callback.
	 */
	private final WeakReference<Listener> mListener;

	public FileRequest(String url, Listener listener) {
		this(url, listener, null);
	}

	public FileRequest(String url, Listener listener, Object tag) {
		this(url, listener, null, tag);
	}

	public FileRequest(String url, Listener listener, byte[] passBytes) {
		this(url, listener, passBytes, null);
	}

	public FileRequest(String url, Listener listener, byte[] passBytes,
			Object tag) {
		mUrl = url;
		mPassBytes = passBytes;
		mListener = new WeakReference<Listener>(listener);
		mTag = tag;
	}

	public interface Listener {
		public void onFileLoaded(byte[] bytes, Object tag);
	}

	public void run() {
		InputStream is = null;
		HttpURLConnection con = null;
		byte[] bytes = null;
		try {
			// URLUtil.isNetworkUrl accepts http and https URLs; anything else is opened as a file
			// path.
			if (URLUtil.isNetworkUrl(mUrl)) {
				con = ExternalLoadingTools.openGetTokenConnection(mUrl);
				is = ExternalLoadingTools.getHttpUrlConnectionInputStream(con);
			} else {
				is = new FileInputStream(mUrl);
			}

			bytes = Converter.toByteArray(is, mPassBytes);
		} catch (IOException e) {
			// I/O failures are also reported to PageToFlip.onError.
			e.printStackTrace();
			PageToFlip.onError(e);
		} catch (Throwable e) {
			e.printStackTrace();
			// Other throwables, such as OutOfMemoryError, are only printed, and a garbage
			// collection is requested.
			System.gc();
		} finally {
			IOUtils.closeQuietly(is);
			if (con != null)
				con.disconnect();

			// Runs in finally, so the callback comes after success and failure alike, with bytes
			// null on failure.
			final Listener listener = mListener.get();
			if (listener != null)
				listener.onFileLoaded(bytes, mTag);
		}
	}
}
