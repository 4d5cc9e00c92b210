/*
 * Decodes a local file into a bitmap, passing each stream through CryptUtils.decrypt with the pass
 * bytes when they are set. When a target size is given it reads the file twice: once for
 * dimensions only, to pick a sample size, then for the pixels.
 */
package com.squareup.picasso;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import net.cynelin.pagetoflip.crypt.CryptUtils;

public class PabloFileBitmapHunter extends FileBitmapHunter {

    /**
     * Null means the file is read as plain data.
     */
    private final byte[] mPassBytes;

    PabloFileBitmapHunter(Context context,
                        Picasso picasso,
                        Dispatcher dispatcher,
                        Cache cache,
                        Stats stats,
                        Action action,
                        byte[] passBytes) {
        super(context, picasso, dispatcher, cache, stats, action);
        mPassBytes = passBytes;
    }

    @Override
    protected Bitmap decodeContentStream(Request data) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        BitmapFactory.Options options = createBitmapOptions(data);
        if (data.hasSize()) {
            // Bounds-only decoding fills the width and height in options without allocating
            // pixels, and calculateInSampleSize then works from those options.
            options.inJustDecodeBounds = true;
            InputStream is = null;
            try {
                if (mPassBytes == null)
                    is = contentResolver.openInputStream(data.uri);
                else
                    is = CryptUtils.decrypt(contentResolver.openInputStream(data.uri), mPassBytes);

                //noinspection IOResourceOpenedButNotSafelyClosed
                BitmapFactory.decodeStream(is, null, options);
            } finally {
                Utils.closeQuietly(is);
            }
            calculateInSampleSize(data.targetWidth, data.targetHeight, options);
        }
        // The first stream is spent, so a fresh one, decrypted again if needed, is opened for the
        // real decode.
        InputStream is = null;
        try {
            if (mPassBytes == null)
                is = contentResolver.openInputStream(data.uri);
            else
                is = CryptUtils.decrypt(contentResolver.openInputStream(data.uri), mPassBytes);

            //noinspection IOResourceOpenedButNotSafelyClosed
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            Utils.closeQuietly(is);
        }
    }
}
