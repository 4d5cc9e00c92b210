/*
 * Zooms a tapped image from its place on screen into a fitted spot in a container, then launches
 * an activity with the image's final location and a usable copy of it. The constructor clones the
 * drawable into a new ImageView added to the container and prepares animators for its size, its
 * margins and the background's alpha. withRotation and withDuration add to that setup before start
 * plays all animators together with this object as listener. Two flags, one for the finished
 * animation and one for the finished image copy, are shared between the UI and a worker thread and
 * gate the single startActivity call.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.cynelin.pagetoflip.util.IOUtils;

public class DocumentOpenAnimation implements Animator.AnimatorListener {
    private final AnimatorSet mAnimatorSet;
    private final ArrayList<Animator> mAnimators;
    private final Activity mActivity;
    private final ImageView mNewImageView;
    private final Intent mIntent;
    /**
     * Run time of every animator in the set, in milliseconds; withDuration replaces this default
     * of one second.
     */
    private Long mDuration = 1000L;
    /**
     * Set when the image copy is done or not needed; both this flag and mAnimationFinished must be
     * true before the intent is launched.
     */
    private boolean mCopyFinished;
    private boolean mAnimationFinished;

    private DocumentOpenAnimation(final Activity activity, RelativeLayout container, ImageView oldImageView, View oldBackground, Intent intent) {
        mActivity               = activity;
        mAnimatorSet            = new AnimatorSet();
        mAnimators              = new ArrayList<Animator>();

        mIntent = intent;

        // The old view's tag, if any, is taken as the image's URI string and forwarded to the next
        // activity.
        String imageUri = (String) oldImageView.getTag();

        // Turns off the system transition so the zoom below is the only visible one.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (imageUri != null) {
            mIntent.putExtra(CurlActivity.SPLASH_IMAGE_URI, imageUri);
        }

        mNewImageView                = new ImageView(oldImageView.getContext());
        mNewImageView.setImageDrawable(oldImageView.getDrawable());

        // The drawable's bounds give the start size of the zoom and the aspect ratio kept for the
        // target.
        Rect rect = oldImageView.getDrawable().getBounds();

        // Fits the image to the container width first, then to its height if that overflows: with
        // a 1000x600 container and 200x300 bounds, width 1000 gives height 1500 > 600, so height
        // becomes 600 and width 600 / 300 * 200 = 400.
        float targetWidth = container.getWidth();
        float targetHeight = container.getWidth() / (float) rect.width() * rect.height();

        if (targetHeight > container.getHeight()) {
            targetHeight = container.getHeight();
            targetWidth = container.getHeight() / (float) rect.height() * rect.width();
        }

        // A landscape container with a portrait target counts as a dual page, and the image then
        // starts at the horizontal middle; with the numbers above, 1000 > 600 and 600 > 400, so
        // the left margin is 500 and the top margin 300 - 300 = 0.
        boolean dualPage = container.getWidth() > container.getHeight() && targetHeight > targetWidth;
        float targetLeftMargin = dualPage ? container.getWidth() / 2 : (container.getWidth() / 2) - (targetWidth / 2f);
        float targetTopMargin = (container.getHeight() / 2) - (targetHeight / 2f);

        // Added without layout params, so the RelativeLayout supplies its own default ones; the
        // margin animators below rely on those being RelativeLayout.LayoutParams.
        container.addView(mNewImageView);

        // Each update writes the animated value into the layout params and sets them again, so the
        // view is laid out anew on every frame.
        ValueAnimator animationWidth = ValueAnimator.ofInt(rect.width(), (int) targetWidth);
        animationWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = mNewImageView.getLayoutParams();
                params.width = value;
                mNewImageView.setLayoutParams(params);
            }
        });
        mAnimators.add(animationWidth);

        ValueAnimator animationHeight = ValueAnimator.ofInt(rect.height(), (int) targetHeight);
        animationHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams params = mNewImageView.getLayoutParams();
                params.height = value;
                mNewImageView.setLayoutParams(params);
            }
        });
        mAnimators.add(animationHeight);

        // Fades the background from invisible to fully visible over the same duration as the zoom.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(oldBackground, "alpha", 0f, 1f);
        mAnimators.add(alphaAnimator);

        // Start position relative to the container is the old view's window position, plus the
        // offset that centres the drawable in it, minus the container's window position; a view at
        // x 300 and 300 wide holding a 200 wide drawable, in a container at x 100, starts at 300 +
        // 50 - 100 = 250.
        int[] start = new int[2];
        oldImageView.getLocationInWindow(start);

        int[] deltaStart = new int[2];
        container.getLocationInWindow(deltaStart);

        // center the drawing in the imageview
        int[] center = new int[]{oldImageView.getWidth() / 2 - rect.width() / 2, oldImageView.getHeight() / 2 - rect.height() / 2};

        ValueAnimator animationLeft = ValueAnimator.ofInt(start[0] + center[0] - deltaStart[0], (int) targetLeftMargin);
        animationLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNewImageView.getLayoutParams();
                params.leftMargin = value;
                mNewImageView.setLayoutParams(params);
            }
        });
        mAnimators.add(animationLeft);

        ValueAnimator animationTop = ValueAnimator.ofInt(start[1] + center[1] - deltaStart[1], (int) targetTopMargin);
        animationTop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNewImageView.getLayoutParams();
                params.topMargin = value;
                mNewImageView.setLayoutParams(params);
            }
        });
        mAnimators.add(animationTop);
    }

    public static DocumentOpenAnimation create(Activity activity, RelativeLayout mainRoot, ImageView oldImageView, View background, Intent intent) {
        return new DocumentOpenAnimation(activity, mainRoot, oldImageView, background, intent);
    }

    /**
     * Adds a turn from 0 to the given degrees; it must come before start, which hands the animator
     * list to the set.
     */
    public DocumentOpenAnimation withRotation(int rotation) {
        ObjectAnimator animationRotation = ObjectAnimator.ofFloat(mNewImageView, "rotation", 0f, rotation);
        mAnimators.add(animationRotation);

        return this;
    }

    /**
     * Takes effect only if called before start.
     */
    public DocumentOpenAnimation withDuration(long duration) {
        mDuration = duration;
        return this;
    }

    /**
     * Registers this object as listener, so the image copy begins when playing starts and the
     * launch is tried when it ends.
     */
    public void start() {
        mAnimatorSet.playTogether(mAnimators);
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.addListener(this);
        mAnimatorSet.start();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // A copy is made when no URI was forwarded or the URI is an http or https address, so the
        // next activity gets a local file path; any other URI is passed on as is and the copy step
        // is marked done at once.
        if (!mIntent.hasExtra(CurlActivity.SPLASH_IMAGE_URI) || URLUtil.isNetworkUrl(mIntent.getStringExtra(CurlActivity.SPLASH_IMAGE_URI))) {
            // extract and save drawable
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Runs on a worker thread while the animation plays and writes a full quality
                    // PNG into the cache directory, replacing any earlier temp.png.
                    Drawable drawable = mNewImageView.getDrawable();
                    FileOutputStream out = null;
                    try {
                        File tempFile = new File(mActivity.getCacheDir(), "temp.png");
                        Bitmap bitmap = drawableToBitmap(drawable);
                        tempFile.createNewFile();
                        out = new FileOutputStream(tempFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();

                        // This extra is written from the worker thread, under the lock that the
                        // animation end takes for its extra. If writing fails, the original extra,
                        // or none, is kept.
                        synchronized (DocumentOpenAnimation.this) {
                            mIntent.putExtra(CurlActivity.SPLASH_IMAGE_URI, tempFile.getPath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Marks the copy done whatever happened, so a failed copy still lets the
                        // activity start; a null drawable, for instance, makes compress throw, and
                        // that exception is caught above.
                        IOUtils.closeQuietly(out);

                        mCopyFinished = true;
                        startActivity();
                    }

                }
            }).start();
        } else {
            mCopyFinished = true;
            startActivity();
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap, or renders any other drawable at its intrinsic size
     * into a new ARGB_8888 bitmap; null gives null.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) { // Don't do anything without a proper drawable
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The zoomed view's final margins and size, in the container's coordinates, become the
        // rectangle stored in the intent.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNewImageView.getLayoutParams();
        Rect rect = new Rect(
                params.leftMargin,
                params.topMargin,
                params.leftMargin + params.width,
                params.topMargin + params.height);

        synchronized (this) {
            mIntent.putExtra(CurlActivity.SPLASH_IMAGE_RECT, rect);
        }
        // Set only after the rectangle is stored, so the launch always carries it.
        mAnimationFinished = true;
        startActivity();
    }

    private synchronized void startActivity() {
        // Called from both the animation end and the copy thread. Only the second caller gets past
        // this check; it clears a flag, so that the activity starts once.
        if (mAnimationFinished && mCopyFinished) {
            mAnimationFinished = false;
            mActivity.startActivity(mIntent);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
