package net.cynelin.pagetoflip.layout;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs code once, just before the view is next drawn, when its layout is final.
 */
public class FinalLayoutUtil {
    private FinalLayoutUtil() {
    }

    /**
     * The listener runs once only, on the next pre-draw of the view tree.
     */
    public static void addOnPreDrawListener(final View view, final PreDrawListener listener) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The observer may have been replaced since, so it is fetched again.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // Removed before calling, so the listener runs once even if it causes another
                // draw.
                listener.onPreDraw();
                // True lets this draw go ahead.
                return true;
            }
        });
    }

    public interface PreDrawListener {
        void onPreDraw();
    }
}
