/*
 * Creates HttpURLConnection objects, using OkHttp's URL factory when its classes can be loaded and
 * the platform's URL.openConnection otherwise. The choice is made once and cached in a static
 * status field, so later calls skip the class lookup.
 */
package net.cynelin.pagetoflip.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionFactory {
    private HttpURLConnectionFactory() {}

    private static final int STATUS_EXIST = 1;
    private static final int STATUS_MISSING = 2;
    private static final int STATUS_UNDEFINED = 0;
    /**
     * Starts undefined; the first createConnection sets it to exist or missing, and it never
     * changes after that.
     */
    private static int status = STATUS_UNDEFINED;

    public static HttpURLConnection createConnection(String url) throws IOException {
        HttpURLConnection httpURLConnection;

        switch (status) {
            case STATUS_EXIST:
                httpURLConnection = new OkUrlFactory(new OkHttpClient()).open(new URL(url));
                break;
            case STATUS_MISSING:
                httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
                break;
            default:
                try {
                    Class.forName("com.squareup.okhttp.OkHttpClient");
                    Class.forName("com.squareup.okhttp.OkUrlFactory");
                    status = STATUS_EXIST;
                    httpURLConnection = new OkUrlFactory(new OkHttpClient()).open(new URL(url));
                } catch (ClassNotFoundException | NoSuchMethodError e) {
                    status = STATUS_MISSING;
                    httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
                }
                break;
        }

        return httpURLConnection;
    }
}
