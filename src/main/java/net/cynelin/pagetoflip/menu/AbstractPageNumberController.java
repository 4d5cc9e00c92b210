package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import net.cynelin.pagetoflip.viewer.R;

/**
 * Per page state shown by the Navigator next to the page numbers: a page is "selected" (for
 * example bookmarked) or "activated" (for example has a note). A tap or long tap on a page number
 * asks the controller to change it.
 */
public abstract class AbstractPageNumberController {

    /**
     * Told whenever the selection or activation of any page may have changed.
     */
    public interface OnPageNumberSelectionChangeListener {
        void onPageNumberSelectionChange();
    }

    protected Context mContext;
    /**
     * Stays 0 until setDocumentId is called.
     */
    protected long mDocumentId;
    protected OnPageNumberSelectionChangeListener mOnPageNumberSelectionChangeListener;

    public AbstractPageNumberController(Context context) {
        mContext = context;
    }

    /**
     * Creates the controller class named by the viewer_page_number_controller string, which needs
     * a public constructor taking a Context (the viewer activity). An empty name means no
     * controller: null is returned.
     */
    public static AbstractPageNumberController createPageNumberController(Context context) throws Exception {
        String className = context.getString(R.string.viewer_page_number_controller);
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        // Class.forName, a missing Context constructor or a class that is not a subclass here
        // (ClassCastException) all reach the caller through the declared Exception.
        return (AbstractPageNumberController) Class.forName(className)
                .getConstructor(Context.class).newInstance(context);
    }

    public void setDocumentId(long documentId) {
        mDocumentId = documentId;
        // A new document changes the state of every page, so the listener is told even without a
        // tap.
        notifySelectionChange();
    }

    public void setOnPageNumberSelectionChangeListener(OnPageNumberSelectionChangeListener listener) {
        mOnPageNumberSelectionChangeListener = listener;
    }

    protected void notifySelectionChange() {
        // Without a listener a change is not reported anywhere; the Navigator registers itself
        // when given a controller.
        if (mOnPageNumberSelectionChangeListener != null) {
            mOnPageNumberSelectionChangeListener.onPageNumberSelectionChange();
        }
    }

    /**
     * @param pageNumber zero-based page number
     */
    public abstract boolean isPageNumberSelected(int pageNumber);

    /**
     * @param pageNumber zero-based page number
     */
    public abstract boolean isPageNumberActivated(int pageNumber);

    /**
     * Tap on a page number.
     *
     * @param selected the requested new selection state
     * @param view     the page number view, e.g. as anchor of a popup
     */
    public abstract void changePageNumberSelection(int pageNumber, boolean selected, View view);

    /**
     * Long tap on a page number.
     *
     * @param selected the requested new selection state
     * @param view     the page number view
     */
    public abstract void changePageNumberSelectionLong(int pageNumber, boolean selected, View view);
}
