/*
 * Lets a caller jump to an image, read which images are visible, and start or stop a comparison.
 */
package net.cynelin.pagecurl;

public interface ChangeSideListener extends ActivityProvider {

    void setPage(int index);

    int[] getCurrentPages();

    void startCompare(int[] pageNumbers);

    void stopCompare();
}
