/*
 * A queueable request that loads the publication data for the API key. After a reachability check,
 * it GETs the sync URL with every HeaderProvider pair as a header and passes the body text, plus
 * the caller's extras, to Callbacks. Like LoginTask, it runs on a fresh thread and turns any
 * status other than 200 into an HttpResponseException. A 403 goes only to the callback, while
 * other codes also go to PageToFlip.onError. A failed check or any other I/O failure reaches
 * onError.
 */
package net.cynelin.pagetoflip.network;

import android.os.Build;
import android.os.Bundle;

import com.squareup.tape.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import net.cynelin.pagetoflip.PageToFlip;

public class SyncTask implements Task<SyncTask.Callbacks> {

    private static final String SYNC_URL = "/rest/publication/load/%s";

    private final String mUrl;

    /**
     * Passed back unchanged with the response; it is null when built with the no-argument
     * newInstance.
     */
    private final Bundle mExtras;

    public static SyncTask newInstance() {
        return new SyncTask(PageToFlip.getApiKey(), null);
    }

    public static SyncTask newInstance(Bundle extras) {
        return new SyncTask(PageToFlip.getApiKey(), extras);
    }

    private SyncTask(String apiKey, Bundle extras) {
        mUrl = String.format(PageToFlip.getServer() + SYNC_URL, apiKey);
        mExtras = extras;
    }

    @Override
    public void execute(final Callbacks callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("SyncTask");

                HttpURLConnection httpURLConnection = null;
                try {
                    if (!ping()) {
                        // SocketTimeoutException is an IOException, so a failed check ends in the
                        // second catch: callback.onError, with no report to PageToFlip.
                        throw new SocketTimeoutException("can not ping google dns");
                    }

                    httpURLConnection = HttpURLConnectionFactory.createConnection(mUrl);
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);

                    // Once a login has succeeded, this includes the X-AccessCode token. The
                    // headers must be added before getResponseCode connects.
                    HeaderProvider.addPropertiesToConnection(httpURLConnection);
                    int responseCode = httpURLConnection.getResponseCode();
                    if (responseCode == 200) {//request OK
                        //get the output
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        StringBuilder content = new StringBuilder();
                        String input;
                        // readLine drops line breaks and they are not re-added, so a body of
                        // "a\nb" arrives as "ab".
                        while ((input = reader.readLine()) != null) {
                            content.append(input);
                        }

                        callback.onSuccess(content.toString(), mExtras);
                    } else {//request failed
                        throw new HttpResponseException(responseCode);
                    }
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                    callback.onError(e);
                    if (e.getResponseCode() != 403) {
                        PageToFlip.onError(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onError(e);
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    private boolean ping() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // For the listed brands, manufacturers and models, and for emulator hardware, the
            // check is skipped and the network counts as reachable.
            if (Build.BRAND.toLowerCase().contains("blackberry") || Build.MANUFACTURER.toLowerCase().contains("rim") || ("samsung".equals(Build.MANUFACTURER) && !("GT-I8190N".equals(Build.MODEL) || "Nexus 10".equals(Build.MODEL))) || Build.HARDWARE.contains("goldfish")) {
                return true;
            }
            // This sends a single ping, and waitFor blocks the worker thread until it exits; only
            // exit code 0 counts as reachable.
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            if (exitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
        } catch (IOException e) {
            PageToFlip.onError(new IOException("Build.MANUFACTUR: " + Build.MANUFACTURER + " Build.MODEL: " + Build.MODEL + " Build.HARDWARE: " + Build.HARDWARE, e));
        }
        return false;
    }

    public interface Callbacks {

        void onError(Throwable throwable);

        void onSuccess(String response, Bundle extras);
    }
}
