/*
 * Saves PDFs into the public Downloads directory in two ways. The AsyncTask path calls a remote
 * merge service in three steps. It first posts to /merge to get an id. It then posts the source
 * URL, the page selection and the password to that id's /pdf endpoint. Finally it hands the id's
 * /download URL to DownloadManager through download(context, url, fileName). That method enqueues
 * the download, records the target file in DownloadHandler and registers a
 * DownloadCompleteReceiver, which later opens a share chooser. copy skips the network: it copies a
 * local file directly and opens the chooser straight away.
 */
package net.cynelin.pagetoflip.network;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.util.IOUtils;

/**
 * Download PDF
 */
public class DownloadPDFHelper extends AsyncTask<Void,Void,String> {
    /**
     * These callbacks are made from onPreExecute, onProgressUpdate and onPostExecute, so they run
     * on the UI thread.
     */
    public interface OnLoadingListener {
        void onLoadStart();
        void onLoadEnd();
        void onLoadError(String message);
    }

    private static final String ROOT_URL = "https://pdf-service.docs.example/rest";

    private Context mContext;
    private String mPages;
    private String mPDFUrl;
    private String mPassword;
    /**
     * Read from a string resource and sent unchanged as the crypted form field.
     */
    private String mPasswordEncrypted;

    private OnLoadingListener mOnLoadingListener;

    private DownloadPDFHelper(Context context, String url, String pages, String password, OnLoadingListener onLoadingListener) {
        this.mContext = context;
        this.mPages = pages;
        this.mPDFUrl = url;
        this.mPassword = password;
        if (this.mPassword != null) {
            try {
                // The password is URL-encoded once here, so a value such as "a&b" is sent as
                // "a%26b" and does not split the form body.
                this.mPassword = URLEncoder.encode(this.mPassword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                PageToFlip.onError(e);
            }
        }
        this.mPasswordEncrypted = context.getString(R.string.pdf_password_encrypted);

        this.mOnLoadingListener = onLoadingListener;
    }

    @Override
    protected void onPreExecute() {
        if(this.mOnLoadingListener != null) {
            this.mOnLoadingListener.onLoadStart();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // The first POST sends an empty body, and the response body it returns is used as the
        // merge id.
        String url = DownloadPDFHelper.ROOT_URL + "/merge";
        try {
            String parameters = "";
            String id = this.sendPOSTRequest(url, parameters);

            // The id is appended directly after ROOT_URL; no separator is added here.
            url = DownloadPDFHelper.ROOT_URL + id + "/pdf";
            // The source URL is URL-encoded, while the page selection is inserted as given.
            parameters = String.format("url=%s&pages=%s", URLEncoder.encode(this.mPDFUrl, "UTF-8"), this.mPages);
            if (this.mPassword == null) {
                // A missing password is sent as an empty field, so the body still contains
                // "password=&crypted=...".
                this.mPassword = "";
            }
            parameters = parameters + String.format("&password=%s&crypted=%s", this.mPassword, this.mPasswordEncrypted);
            this.sendPOSTRequest(url, parameters);

            // Only the download URL is built here. The file itself is fetched later by
            // DownloadManager in onPostExecute.
            url = DownloadPDFHelper.ROOT_URL + id + "/download";
        } catch (Exception e) {
            // publishProgress serves as the error signal, so onLoadError is delivered on the UI
            // thread through onProgressUpdate.
            publishProgress();

            PageToFlip.onError(e);
            Log.e("DownloadPDFHelper", "Could not call webservice", e);

            // A null URL makes onPostExecute skip both the download and onLoadEnd.
            url = null;
        }

        return url;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if(this.mOnLoadingListener != null) {
            this.mOnLoadingListener.onLoadError("could not download documents");
        }
    }

    @Override
    protected void onPostExecute(String url) {
        if(url != null) {
            // The name is taken from the source URL with ".pdf" removed and the pages appended;
            // for example, ".../report.pdf" with pages "2" becomes "report_2.pdf".
            String pdfName = Uri.parse(mPDFUrl).getLastPathSegment();
            if(pdfName.endsWith(".pdf")) {
                pdfName = pdfName.substring(0, pdfName.length()-4);
            }

            pdfName = pdfName + "_" + this.mPages + ".pdf";
            DownloadPDFHelper.download(this.mContext, url, pdfName);

            if(this.mOnLoadingListener != null) {
                this.mOnLoadingListener.onLoadEnd();
            }
        }
    }

    private String sendPOSTRequest(String url, String parameters) throws IOException {
        HttpURLConnection httpConnection = null;
        DataOutputStream outputStream = null;
        OutputStreamWriter writer = null;
        InputStream inputStream = null;
        try {
            URL u = new URL(url);
            httpConnection = (HttpURLConnection) u.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);

            outputStream = new DataOutputStream(httpConnection.getOutputStream());
            writer = new OutputStreamWriter(outputStream, Charset.forName("UTF8"));
            writer.write(parameters);
            writer.flush();

            int code = httpConnection.getResponseCode();
            // A 201 reply returns an empty string and its body is not read, so only a 200 reply
            // reaches the reading branch below.
            if (code == 201) {
                return "";
            }

            if (code <= 201 && code >= 200) {
                inputStream = (InputStream)httpConnection.getContent();
                int ch;
                StringBuilder buf = new StringBuilder();
                // Each byte read becomes one char in the result, which reproduces the text exactly
                // for ASCII bodies.
                while ((ch=inputStream.read()) != -1) {
                    buf.append((char) ch);
                }

                return buf.toString();
            }

            // Any other status throws, and doInBackground's catch turns that into the error path.
            throw new RuntimeException("\nResponseCode: " + code + "\nurl: " + url);
        } finally {
            // Everything is closed quietly in finally, so a failure while closing cannot hide the
            // result or the original exception.
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(httpConnection);
        }
    }

    public static void download(Context context, String pdfUrl, String pages, String password, OnLoadingListener onLoadingListener) {
        DownloadPDFHelper helper = new DownloadPDFHelper(context, pdfUrl, pages, password, onLoadingListener);
        helper.execute();
    }

    public static void download(Context context, String pdfUrl, String fileName) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(pdfUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        // The access-code header is forwarded only when HeaderProvider has a non-empty value for
        // it.
        String value = HeaderProvider.getHeaderField("X-AccessCode");
        if(value != null && value.length() > 0) {
            request.addRequestHeader("X-AccessCode", value);
        }

        // These two Request calls are used only on API levels above 10.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }

        request.setMimeType("application/pdf");
        request.setTitle(context.getString(R.string.app_name) + " " + fileName);
        request.setDescription(context.getString(R.string.downloadmanager_download_progress_message));
        // The file is saved under fileName in the public Downloads directory, so the path used
        // further down must use the same name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);


        try {
            long downloadId = manager.enqueue(request);

             // mkdir creates only the final directory level, and only when it is missing.
             File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloads.exists()) {
                downloads.mkdir();
            }

            // The id-to-file entry lets DownloadHandler find the file when the broadcast comes in.
            // The receiver is registered on the application context so that it outlives the
            // calling screen and matches the context it unregisters from.
            DownloadHandler downloadHandler = DownloadHandler.getInstance(context, downloadId, new File(downloads, fileName));
            context.getApplicationContext().registerReceiver(new DownloadCompleteReceiver(downloadId, downloadHandler), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
            PageToFlip.onError(e);
        }
    }

    /**
     * Copies a local PDF into public Downloads, registers it as a completed download and
     * immediately offers it through the share chooser.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void copy(Context context, File singlePageFile) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!downloads.exists()) {
            downloads.mkdir();
        }

        File destFile = new File(downloads, singlePageFile.getName());
        /*
         * Copy the file to public downloads directory
         */
        long size = DownloadPDFHelper.copyFile(singlePageFile, destFile);
        // Below API 12 the file is copied but neither registered with DownloadManager nor offered
        // for sharing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return;
        }

        String title = context.getString(R.string.app_name) + " " + singlePageFile.getName();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // size comes from copyFile and is 0 when the copy failed.
        manager.addCompletedDownload(title, context.getApplicationInfo().packageName, true, "application/pdf", destFile.getAbsolutePath(), size, true);

        /*
         * Fire the DownloadComplete Handling to show the chooser for Intent.ACTION_SEND
         */
        DownloadHandler downloadHandler = DownloadHandler.getInstance(context, -1, destFile);
        // -1 is the same key stored by getInstance just above, so onDownloadComplete finds
        // destFile, removes it from the map and launches the chooser at once.
        downloadHandler.onDownloadComplete(-1);
    }

    /**
     * Returns the number of bytes written, or 0 when any IOException occurs.
     */
    private static long copyFile(File src, File dst) {
        long size = 0;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream (dst);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which stops the loop. Each chunk of up to 1024 bytes
            // is added to size as it is written.
            while ((len = inStream.read(buf)) > 0){
                size += len;
                outStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            PageToFlip.onError(e);
            // A partial count is discarded, so callers see 0 for any failed copy.
            size = 0;
        } finally {
            IOUtils.closeQuietly(inStream);
            IOUtils.closeQuietly(outStream);
        }

        return size;
    }
}
