/*
 * Copies a page bitmap into a new bitmap whose width and height are each raised to the next power
 * of two, then hands it to an OnPowerOfTwoListener with texture coordinates marking the part the
 * page fills. The constructor only stores its inputs; run() does all the work on whichever thread
 * executes it. The page number, tag and preview flag come back unchanged with the result. If
 * memory runs out, run() instead scales the page down to halved sizes until one fits.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

public class BitmapPowerOfTwoRequest implements Runnable {

    public static boolean sSupportsNpot;

    private final OnPowerOfTwoListener mListener;
    private final int mPageNumber;
    private final Bitmap mNonPowerOfTwo;
    /**
     * Passed back to the listener as given and never read here.
     */
    private final Object mTag;
    private final boolean mIsPreview;

    public BitmapPowerOfTwoRequest(int pageNumber, Bitmap nonPowerOfTwo,
                                   OnPowerOfTwoListener listener, Object tag, boolean isPreview) {
        mPageNumber = pageNumber;
        mNonPowerOfTwo = nonPowerOfTwo;
        mListener = listener;
        mTag = tag;
        mIsPreview = isPreview;
    }

    @Deprecated
    public void run() {
        int w = mNonPowerOfTwo.getWidth();
        int h = mNonPowerOfTwo.getHeight();
        int newW = getNextHighestPO2(w);
        int newH = getNextHighestPO2(h);
        Bitmap powerOfTwo = null;

        PointF texCoo = null;
        try {
            // The new bitmap keeps the source's config, and the page is drawn at the origin so the
            // padding lies to its right and below. texCoo is the fraction in use: width 300 in a
            // 512 texture gives 0.586.
            powerOfTwo = Bitmap.createBitmap(newW, newH, mNonPowerOfTwo.getConfig());
            Canvas canvas = new Canvas(powerOfTwo);
            canvas.drawBitmap(mNonPowerOfTwo, 0, 0, null);
            float texX = (float) w / newW;
            float texY = (float) h / newH;
            texCoo = new PointF(texX, texY);
        } catch (OutOfMemoryError e) {
            Log.e("BitmapPowerOfTwoRequest", "OutOfMemoryError newW: " + newW + " newH: " + newH);
            System.gc();
            // A scaled bitmap fills the whole texture, so the coordinates are (1,1).
            texCoo = new PointF(1, 1);
            while (powerOfTwo == null) {
                try {
                    // Each retry halves both sides, which keeps them powers of two: 512x1024
                    // becomes 256x512.
                    newW /= 2;
                    newH /= 2;
                    powerOfTwo = Bitmap.createScaledBitmap(mNonPowerOfTwo, newW, newH, true);
                } catch (OutOfMemoryError e2) {
                    Log.e("BitmapPowerOfTwoRequest", "OutOfMemoryError newW: " + newW + " newH: " + newH);
                    powerOfTwo = null;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The source is recycled only on API levels below 15 or when the flag is set, so after
        // that the listener must use only the new bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                || AbstractCurlPage.mustRecycle) {
            mNonPowerOfTwo.recycle();
        }

        // The listener is called on every path out of the try. After any other exception, texCoo
        // is still null and the bitmap may be null.
        mListener.onPowerOfTwo(mPageNumber, powerOfTwo, texCoo, mTag, mIsPreview);
    }

    /**
     * Subtracting one keeps exact powers unchanged, the shifts copy the highest set bit into every
     * lower bit, and adding one carries into the next power. For example, 300 becomes 299, then
     * 511, then 512, and 256 becomes 255, then 256.
     */
    private int getNextHighestPO2(int n) {
        n -= 1;
        n = n | (n >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        n = n | (n >> 32);
        return n + 1;
    }

    public interface OnPowerOfTwoListener {
        void onPowerOfTwo(int pageNumber, Bitmap powerOfTwo, PointF texCoo, Object tag, boolean isPreview);
    }
}
