package net.cynelin.pagetoflip.network;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.util.IOUtils;

/**
 * Static helpers that copy HTTP responses or bundled assets into local files, renaming the calling
 * thread for the duration so stack dumps show which load is running.
 */
public class ExternalLoadingTools {

    /**
     * Load from web and store at $filename
     *
     * @param urlString the url to load from
     * @param filename  where to store the loaded content
     * @return if loading OK.
     */
    public static boolean loadHTTP(String urlString, String filename) {
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        // The thread name is saved here and restored in finally, so a pooled thread keeps its own
        // name after the call.
        final Thread thread = Thread.currentThread();
        final String name = thread.getName();
        thread.setName(name + "_ExternalLoadingTools.loadHTTP");

        try {
            // openGetTokenConnection returns null when it fails, which makes the next call throw;
            // that lands in the Throwable branch and returns false without reporting through
            // PageToFlip.onError.
            connection = openGetTokenConnection(urlString);
            inputStream = getHttpUrlConnectionInputStream(connection);
            // A failed write throws an IOException, so "return true" below means the file is
            // complete.
            writeStreamToFile(inputStream, filename);
        } catch (IOException e) {
            e.printStackTrace();
            PageToFlip.onError(e);
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            // Non-IO throwables such as OutOfMemoryError land here; a collection is requested
            // before returning false.
            System.gc();
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(connection);
            thread.setName(name);
        }

        return true;
    }

    /**
     * Copies the whole stream into filename, creating parent directories first and replacing any
     * existing file. Any failure is thrown as an IOException, which the callers report.
     */
    public static void writeStreamToFile(InputStream inputStream, String filename) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(filename);
            // getParentFile() is null for a bare name with no directory part; the
            // NullPointerException that follows is caught below like any other failure.
            file.getParentFile().mkdirs();

            fileOutputStream = new FileOutputStream(file);

            IOUtils.copyLarge(inputStream, fileOutputStream);
            fileOutputStream.flush();

        } catch (Throwable throwable) {
            System.gc();
            throw new IOException(throwable);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Builds a connection with 30 s connect and read timeouts and all headers from HeaderProvider.
     * Returns null on any failure instead of throwing.
     */
    public static HttpURLConnection openGetTokenConnection(String urlString) {

        try {

            HttpURLConnection connection = HttpURLConnectionFactory.createConnection(urlString);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            HeaderProvider.addPropertiesToConnection(connection);
            return connection;
        } catch (IOException e) {
            e.printStackTrace();
            PageToFlip.onError(e);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the status and returns the body stream, or throws. The message carries the URL and the
     * current header fields to help diagnosis.
     */
    public static InputStream getHttpUrlConnectionInputStream(HttpURLConnection connection) throws IOException {
        String text = "url: " + connection.getURL();
        text += "\n" + HeaderProvider.toText();
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
            text += "\nresponse message: " + connection.getResponseMessage();
        } catch (Throwable throwable) {
            throw new IOException(text, throwable);
        }

        // Any code of 400 or above becomes an HttpResponseException carrying that code; codes
        // below 400 are read as a body.
        if (responseCode >= 400) {
            throw new HttpResponseException(text, responseCode);
        } else {
            return connection.getInputStream();
        }
    }

    /**
     * Load file from assets and store it at location defined at $filename
     *
     * @param assetManager the asset manager to handle the request
     * @param urlString    of the asset
     * @param filename     where to copy the file
     * @return if loading = OK
     */
    public static boolean loadAsset(AssetManager assetManager, String urlString, String filename) {
        InputStream inputStream = null;

        final Thread thread = Thread.currentThread();
        final String name = thread.getName();
        thread.setName(name + "_ExternalLoadingTools.loadAsset");

        try {
            inputStream = assetManager.open(urlString);
            writeStreamToFile(inputStream, filename);
        } catch (Exception e) {
            e.printStackTrace();
            PageToFlip.onError(e);
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
            thread.setName(name);
        }

        return true;
    }
}
