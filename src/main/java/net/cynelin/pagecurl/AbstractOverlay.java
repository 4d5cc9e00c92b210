/*
 * Abstract FrameLayout layered over a curl view; it takes zoom and animation callbacks through the
 * interfaces it implements, and subclasses supply the page-change click listener and activity
 * provider wiring.
 */
package net.cynelin.pagecurl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * AbstractOverlay is an additional view on top of a curl view.
 */
public abstract class AbstractOverlay extends FrameLayout implements ZoomCanvas.OnZoomListener, CurlView.AnimationObserver {

	public AbstractOverlay(Context context) {
		super(context);
	}

	public AbstractOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public abstract void setOnPageChangeClickListener(OnPageChangeClickListener onPageChangeClickListener);

	public abstract void setActivityProvider(ActivityProvider activityProvider);
}
