/*
 * Receives all touches for the page view and routes them between a zoom canvas, the curl view, an
 * overlay and weakly held extra listeners. onTouch first notifies the listeners, then dispatches
 * by action: a second finger switches into zoom mode and interrupts any curl, and while zooming or
 * comparing, moves go to the zoom canvas instead of the curl view. A gesture detector created by
 * setZoomCanvas adds double-tap handling, and mIsZooming is cleared again only once the zoom is
 * back at 1 or below.
 */
package net.cynelin.pagecurl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class TouchView extends View implements View.OnTouchListener, CurlRenderer.ZoomSwitcher{

	protected ZoomCanvas mZoomCanvas;
	private CurlView mCurlView;
	private GestureDetector mGestureDetector;
	private DoubleTapListener mDoubleTapListener;
	private boolean mIsZooming;
	private boolean mComparing;
	/**
	 * Weak references let listeners be collected without removing themselves; cleared entries are
	 * skipped.
	 */
	private ArrayList<WeakReference<View.OnTouchListener>> mListeners;
	private AbstractOverlay mOverlay;

	public TouchView(Context context) {
		super(context);
		init();
	}

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mListeners = new ArrayList<WeakReference<View.OnTouchListener>>();
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// broadcast TouchEvent to all listeners
		OnTouchListener listener;
		for(WeakReference<View.OnTouchListener> ref : mListeners){
			listener = ref.get();
			if(listener!=null)
				listener.onTouch(v, event);
		}
		// ACTION_MASK strips the pointer index so secondary-pointer actions match their cases.
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if(mDoubleTapListener!=null){
				// A new first touch cancels any pending double-tap handling.
				mDoubleTapListener.cancel();
			}
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onTouchPointerDown(event);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onTouchPointerUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		}
		if(mGestureDetector!=null)
			mGestureDetector.onTouchEvent(event);

		if(mOverlay!=null)
			mOverlay.dispatchTouchEvent(event);

		// The event is always consumed so the view keeps receiving the rest of the gesture.
		return true;
	}

	private void onTouchUp(MotionEvent event) {
		if(mZoomCanvas!=null)
			mZoomCanvas.onTouch(this, event);
		if(mCurlView!=null && !mIsZooming && !mComparing)
			mCurlView.onTouch(this, event);
	}

	private void onTouchPointerUp(MotionEvent event) {
		// Lifting a finger leaves zoom mode only when no zoom is applied, so a zoomed page keeps
		// sending its moves to the zoom canvas.
		if(mZoomCanvas==null || mZoomCanvas.getZoom()<=1){
			mIsZooming=false;
		}
		if(mZoomCanvas!=null)
			mZoomCanvas.onTouch(this, event);
		if(mCurlView!=null)
			mCurlView.requestRender();
	}

	private void onTouchMove(MotionEvent event) {
		if(mIsZooming || mComparing){
			if(mZoomCanvas!=null)
				mZoomCanvas.onTouch(this, event);
		}else if(mCurlView!=null){
			mCurlView.onTouch(this, event);
		}
	}

	private void onTouchPointerDown(MotionEvent event) {
		// Any second finger starts zoom mode, even before the zoom canvas changes scale.
		mIsZooming = true;
		if(mZoomCanvas!=null)
			mZoomCanvas.onTouch(this, event);
		if(mCurlView!=null)
			mCurlView.interruptCurl();
	}

	private void onTouchDown(MotionEvent event) {
		if(mZoomCanvas!=null)
			mZoomCanvas.onTouch(this, event);
		if(mCurlView!=null && !mIsZooming && !mComparing)
			mCurlView.onTouch(this, event);
	}

	public void setCurlView(CurlView view){
		mCurlView = view;
	}

	public void setZoomCanvas(ZoomCanvas zoom){
		mZoomCanvas = zoom;
		// add double tap
		mDoubleTapListener = new DoubleTapListener(this, mZoomCanvas);
		mGestureDetector = new GestureDetector(getContext(),
				mDoubleTapListener, new Handler(Looper.getMainLooper()));
		mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
	}

	public void addListener(OnTouchListener listener){
		mListeners.add(new WeakReference<View.OnTouchListener>(listener));
	}

	public void removeListener(OnTouchListener listener){
		for(Iterator<WeakReference<OnTouchListener>> iter = mListeners.iterator(); iter.hasNext();){
			OnTouchListener inList = iter.next().get();
			// Removes both entries holding this listener and entries whose referent has been
			// collected.
			if(inList!=null && inList!=listener)
				continue;
			iter.remove();
		}
	}

	public void refresh() {
			if(mZoomCanvas==null || mZoomCanvas.getZoom()<=1){
				mIsZooming = false;
			}
			if(mCurlView!=null)
				mCurlView.interruptCurl();
	}

	@Override
	public void setZooming(boolean isZooming) {
		mIsZooming = isZooming;
	}


	@Override
	public boolean isZooming() {
		// Comparing counts as zooming here, so curl input stays blocked in either mode.
		return mIsZooming || mComparing;
	}

	public void setComparing(boolean comparing){
		mComparing = comparing;
	}

	public boolean isComparing(){
		return mComparing;
	}

	public void setOverlay(AbstractOverlay overlay) {
		mOverlay = overlay;
	}
}
