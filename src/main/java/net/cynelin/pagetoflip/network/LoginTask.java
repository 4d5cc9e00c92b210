/*
 * A queueable login request. It GETs the server's access-token endpoint for the API key, sending
 * stored Basic credentials if there are any, and reports the response body as the token, or the
 * failure, through Callbacks. Credentials are read from shared preferences, or built from a
 * username and password that are saved there first. The request runs on its own new thread, so
 * both callbacks are invoked off the caller's thread.
 */
package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.squareup.tape.Task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

import net.cynelin.pagetoflip.PageToFlip;

public class LoginTask implements Task<LoginTask.Callbacks> {

    public static final String PREF_KEY_LOGIN = "net.cynelin.pagetoflip.LOGIN";
    public static final String PREF_KEY_ACCESS_TOKEN = "net.cynelin.pagetoflip.ACCESS_TOKEN";

    private static final String LOGIN_URL = "/rest/publication/accesstoken/%s";

    private final String mUrl;
    private final String mLoginEncoded;

    private LoginTask(String apiKey, String login) {
        // The %s in the path is replaced by the API key, after the server base is prepended.
        mUrl = String.format(PageToFlip.getServer() + LOGIN_URL, apiKey);

        mLoginEncoded = login;
    }

    public static LoginTask newInstance(Context context) {

        // This is null when no credentials were ever saved or they were removed after a 403, and
        // then no Authorization header is sent.
        String login = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_LOGIN, null);

        return new LoginTask(PageToFlip.getApiKey(), login);
    }

    public static LoginTask newInstance(Context context, String username, String password) {
        String login = encode(username, password);

        // commit writes synchronously, so the new login is stored before the task is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_LOGIN, login)
                .commit();


        return new LoginTask(PageToFlip.getApiKey(), login);
    }

    private static String encode(String username, String password) {
        // NO_WRAP keeps the value on one line, as a header needs; "user" and "pass" give "Basic
        // dXNlcjpwYXNz".
        return "Basic " + new String(Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP));
    }

    @Override
    public void execute(final Callbacks callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("LoginTask");

                HttpURLConnection httpURLConnection = null;

                try {
                    httpURLConnection = HttpURLConnectionFactory.createConnection(mUrl);
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);

                    if (mLoginEncoded != null) {
                        httpURLConnection.addRequestProperty("Authorization", mLoginEncoded);
                    }

                    int responseCode = httpURLConnection.getResponseCode();

                    if (responseCode == 200) {//login ok
                        InputStream in = httpURLConnection.getInputStream();

                        // The \A delimiter matches only at the start of input, so the single token
                        // is the whole body; an empty body gives "".
                        Scanner scanner = new Scanner(in).useDelimiter("\\A");
                        String accessToken = scanner.hasNext() ? scanner.next() : "";

                        callback.onSuccess(accessToken);
                    } else {//login failed
                        // Any status other than 200 becomes an HttpResponseException, so the catch
                        // below handles it with its code.
                        throw new HttpResponseException(responseCode);
                    }

                } catch (HttpResponseException e) {
                    callback.onError(e);
                    // A 403 (refused credentials) goes only to the callback; other codes are also
                    // reported to PageToFlip.onError. This catch must come before the IOException
                    // one, since HttpResponseException is its subclass.
                    if (e.getResponseCode() != 403) {
                        PageToFlip.onError(e);
                    }
                } catch (IOException e) {
                    callback.onError(e);
                } finally {
                    // Disconnect runs on every path; the variable is still null if
                    // createConnection threw.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Both methods are called on the task's worker thread.
     */
    interface Callbacks {

        void onError(Throwable throwable);

        void onSuccess(String token);
    }
}
