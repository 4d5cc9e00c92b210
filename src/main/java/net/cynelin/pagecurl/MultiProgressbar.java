/*
 * Shows the progress bar only while some tracked load belongs to a page now on screen. addProgress
 * and removeProgress keep a list of MultiProgressbarId, setCurrentPageNumbers sets the pages on
 * screen, and each change posts a visibility check to the main looper. That check recomputes
 * visibility from the list and page numbers as they are when it runs, under the same lock as the
 * mutators.
 */
package net.cynelin.pagecurl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class MultiProgressbar extends ProgressBar{
    private ArrayList<MultiProgressbarId> mProgressIds;
    private int[] mCurrentPageNumbers = new int[2];
    private OnProgressFinishedListener mListener;
    private android.os.Handler mMainThreadHandler;

    public MultiProgressbar(Context context) {
        super(context);
    }
    public MultiProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MultiProgressbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public synchronized void  addProgress(MultiProgressbarId id){
        if(mProgressIds==null)
            mProgressIds = new ArrayList<>();
        // Walking backwards keeps removals from skipping entries; any earlier entry for the same
        // page number is replaced by the new id.
        for(int i=mProgressIds.size()-1;i>=0;i--){
            if(mProgressIds.get(i).pageNumber == id.pageNumber)
                mProgressIds.remove(i);
        }
        mProgressIds.add(id);
        checkVisibility();
    }

    public synchronized void removeProgress(MultiProgressbarId id){
        // The listener fires on every call, even when the id is not in the list.
        if(mListener!=null)
            mListener.onProgressFinished();
        if(mProgressIds==null)
            mProgressIds = new ArrayList<>();
        // indexOf uses MultiProgressbarId.equals, so page number and rect must both match.
        int index = mProgressIds.indexOf(id);
        if(index>-1)
            mProgressIds.remove(index);
        checkVisibility();
    }
    private void checkVisibility(){
        if(mMainThreadHandler==null)
            mMainThreadHandler = new Handler(Looper.getMainLooper());
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                checkVisibilitySync();
            }
        });
    }
    private synchronized void checkVisibilitySync(){
        // Stays GONE unless some entry's page number equals one of the current page numbers.
        int visible = View.GONE;
        for(int i=0;i<mProgressIds.size();i++){
            for(int j=0;j<mCurrentPageNumbers.length;j++){
                if(mProgressIds.get(i).pageNumber == mCurrentPageNumbers[j]){
                    visible = View.VISIBLE;
                }
            }
        }
        setVisibility(visible);
    }
    public synchronized void setCurrentPageNumbers(int[] pageNumbers) {
        mCurrentPageNumbers = pageNumbers;
        // Creating the list here keeps the posted check from reading a null list.
        if(mProgressIds==null)
            mProgressIds = new ArrayList<>();
        checkVisibility();
    }

    public void setListener(OnProgressFinishedListener listener) {
        mListener = listener;
    }
}
