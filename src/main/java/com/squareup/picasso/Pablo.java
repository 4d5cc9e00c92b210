package com.squareup.picasso;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Picasso with the app's dispatcher and downloader: requests carry the app's header fields, and
 * local files of encrypted documents are decrypted with the given pass bytes. There is one
 * Picasso per pass bytes value, all sharing one memory cache.
 */
public final class Pablo {
    private static final Map<ByteBuffer, Picasso> sInstances = new HashMap<ByteBuffer, Picasso>();
    private static Cache sCache;

    private Pablo() {
    }

    public static Picasso with(Context context) {
        return with(context, null);
    }

    /**
     * @param passBytes the document's pass bytes, or null for images that are not encrypted.
     */
    public static synchronized Picasso with(Context context, byte[] passBytes) {
        // ByteBuffer equality compares contents, so equal pass bytes in different arrays share one
        // Picasso. The clone keeps later writes to the caller's array from changing a stored key.
        ByteBuffer key = passBytes == null ? ByteBuffer.allocate(0) : ByteBuffer.wrap(passBytes.clone());
        Picasso picasso = sInstances.get(key);
        if (picasso == null) {
            Context appContext = context.getApplicationContext();
            // Created once, on the first call, and shared by every instance, so an image decoded
            // under one key can be served from memory under another.
            if (sCache == null) {
                sCache = new LruCache(appContext);
            }
            Stats stats = new Stats(sCache);
            PabloDispatcher dispatcher = new PabloDispatcher(appContext, new PicassoExecutorService(), Picasso.HANDLER,
                    new PabloDownloader(appContext), sCache, stats);
            // Each dispatcher holds its own pass bytes; the key alone decides which dispatcher a
            // call gets.
            dispatcher.setPassBytes(passBytes);
            picasso = new Picasso(appContext, dispatcher, sCache, null, Picasso.RequestTransformer.IDENTITY, stats,
                    false, false);
            sInstances.put(key, picasso);
        }
        return picasso;
    }
}
