/*
 * Toggles zoom on a double tap by animating the ZoomCanvas "zoom" property with an ObjectAnimator,
 * keeping TouchView's zooming flag in step and, when the animation ends, calling loadHd if zoomed
 * in or refresh otherwise.
 */
package net.cynelin.pagecurl;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

class DoubleTapListener extends GestureDetector.SimpleOnGestureListener implements Animator.AnimatorListener {

    private final TouchView mTouchView;
    private final ZoomCanvas mZoomCanvas;
    private ObjectAnimator mObjectAnimator;

    public DoubleTapListener(TouchView touchView, ZoomCanvas zoomCanvas){
        mTouchView = touchView;
        mZoomCanvas = zoomCanvas;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float zoom = mZoomCanvas.getZoom();
        float startZoom;
        float endZoom;
        // Above 1 it zooms back to 1; at or below 1 it animates from 1 to 2.5, so a zoom under 1
        // first jumps to 1.
        if(zoom>1){
            startZoom = zoom;
            endZoom = 1;
        }else{
            startZoom = 1;
            endZoom = 2.5f;
        }
        mTouchView.setZooming(true);
        mObjectAnimator = ObjectAnimator.ofFloat(mZoomCanvas, "zoom", startZoom, endZoom);
        // 150 ms per unit of zoom change: 1 to 2.5 takes 225 ms.
        mObjectAnimator.setDuration((long)(Math.abs(endZoom-startZoom)*150));
        mObjectAnimator.addListener(this);
        mObjectAnimator.start();
        return super.onDoubleTap(e);
    }

    public void cancel(){
        if(mObjectAnimator!= null){
            mObjectAnimator.cancel();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        float zoom = mZoomCanvas.getZoom();
        // The zooming flag stays set only if the animation ended zoomed in.
        mTouchView.setZooming(zoom>1);
        mObjectAnimator =null;
        if(zoom>1){
            mZoomCanvas.loadHd();
        }else{
            mTouchView.refresh();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancelled animation updates the flag but neither calls loadHd nor refreshes.
        float zoom = mZoomCanvas.getZoom();
        mTouchView.setZooming(zoom>1);
        mObjectAnimator =null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
