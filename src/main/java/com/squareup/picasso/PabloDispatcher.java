/*
 * Turns each image action into a decoding job on the executor, giving plain file reads a shared
 * set of pass bytes. performSubmit reuses a running job with the same key or builds one via
 * forRequest, whose URI checks choose the decoder.
 */
package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import java.util.concurrent.ExecutorService;

public class PabloDispatcher extends Dispatcher {
    PabloDispatcher(Context context, ExecutorService service, Handler mainThreadHandler, Downloader downloader,
            Cache cache, Stats stats) {
        super(context, service, mainThreadHandler, downloader, cache, stats);
    }
    /**
     * Read only when a job is built, so a change affects later submissions only; null means files
     * are read without decryption.
     */
    private byte[] mPassBytes;

    public void setPassBytes(byte[] passBytes) {
        mPassBytes = passBytes;
    }

    @Override
    void performSubmit(Action action) {
        // An existing job for the same key takes this action too, so one load serves both.
        BitmapHunter hunter = hunterMap.get(action.getKey());
        if (hunter != null) {
            hunter.attach(action);
            return;
        }

        if (service.isShutdown()) {
            return;
        }

        hunter = forRequest(context, action.getPicasso(), this, cache, stats, action, downloader, mPassBytes);
        hunter.future = service.submit(hunter);
        // Keyed here so later actions with this key attach at the check above.
        hunterMap.put(action.getKey(), hunter);
    }

    static BitmapHunter forRequest(Context context,
                                 Picasso picasso,
                                 Dispatcher dispatcher,
                                 Cache cache,
                                 Stats stats,
                                 Action action,
                                 Downloader downloader, byte[] passBytes) {
        if (action.getRequest().resourceId != 0) {
            return new ResourceBitmapHunter(context, picasso, dispatcher, cache, stats, action);
        }
        Uri uri = action.getRequest().uri;
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            return ContactsContract.Contacts.CONTENT_URI.getHost().equals(uri.getHost())
                    && !uri.getPathSegments().contains("photo")
                    ? new ContactsPhotoBitmapHunter(context, picasso, dispatcher, cache, stats, action)
                    : "media".equals(uri.getAuthority()) ?
                            new MediaStoreBitmapHunter(context, picasso, dispatcher, cache, stats, action)
                            : new ContentStreamBitmapHunter(context, picasso, dispatcher, cache, stats, action);
        }
        if ("file".equals(scheme)) {
            if(uri.getPathSegments().isEmpty() || !AssetBitmapHunter.ANDROID_ASSET.equals(uri.getPathSegments().get(0)))
                return new PabloFileBitmapHunter(context, picasso, dispatcher, cache, stats, action, passBytes);
            else
                return new AssetBitmapHunter(context, picasso, dispatcher, cache, stats, action);
        }
        if ("android.resource".equals(scheme)) {
            return new ResourceBitmapHunter(context, picasso, dispatcher, cache, stats, action);
        }
        // Any other scheme, such as http, goes to the network decoder.
        return new NetworkBitmapHunter(picasso, dispatcher, cache, stats, action, downloader);
    }
}
