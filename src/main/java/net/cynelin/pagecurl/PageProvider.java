/*
 * Supplies page sizes, counts, page number lookup by id, and fills an AbstractCurlPage for a given
 * size and index through updatePage; it also extends PathProvider. SHOW_ONE_PAGE and
 * SHOW_TWO_PAGES are the values for setViewMode.
 */
package net.cynelin.pagecurl;

import android.support.v4.app.FragmentActivity;

public interface PageProvider extends PathProvider{
    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    public int getWidth();
    public int getHeight();
    public int getMaxPageIndex();
    public int getImageCount();
    public void onDestroy();
    public int getPageCount();

    public void updatePage(AbstractCurlPage page, int width, int height, int index);

    public void setViewMode(int viewMode);

    boolean isLandscapeFormat();

    int findPageNumberForId(long pageId);
    public void setOnLoadFinishedListener(OnLoadFinishedListener listener);
    /**
     * Callback that receives the provider itself when loading finishes.
     */
    public interface OnLoadFinishedListener{
        public void onLoadFinished(PageProvider provider);
    }

    void resolveError(FragmentActivity fragmentActivity);
    void setMultiProgressbar(MultiProgressbar multiProgressbar);

    interface RequestRendererListener {

        void requestRenderer();

        void onError();
    }

    AbstractOverlay getOverlay();
    AbstractBitmapLoader getBitmapLoader();
}
