package net.cynelin.pagetoflip.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.viewer.R;

/**
 * Builds the viewer menu shown by MenuView and handles its items, mostly by opening overlay
 * screens into the viewer's overlay container. Each overlay is a back stack entry, so back (or
 * an overlay's close button, which goes through back) closes it again.
 */
public abstract class AbstractMenuItemHandler implements FragmentManager.OnBackStackChangedListener {

    /** Back stack name of every overlay entry. */
    protected static final String OVERLAY_BACK_STACK_NAME = "OVERLAY";

    protected final CurlFragment mFragment;
    /** The viewer's intent extras; they hold the document under Document.KEY. */
    protected Bundle mExtras;

    protected AbstractMenuItemHandler(CurlFragment fragment, Bundle extras) {
        mFragment = fragment;
        mExtras = extras;
        // From here on, every back stack change sets the overlay container's visibility.
        getFragmentManager().addOnBackStackChangedListener(this);
        // Overlays restored after a configuration change need a visible container.
        onBackStackChanged();
    }

    /**
     * Creates the handler class named by the viewer_menu_item_handler string; it needs a public
     * constructor taking the curl fragment and the viewer's intent extras.
     */
    public static AbstractMenuItemHandler createMenuItemHandler(CurlFragment fragment, Bundle extras) throws Exception {
        String className = fragment.getString(R.string.viewer_menu_item_handler);
        // getConstructor finds only a public constructor; a missing class or constructor throws to
        // the caller.
        return (AbstractMenuItemHandler) Class.forName(className)
                .getConstructor(CurlFragment.class, Bundle.class).newInstance(fragment, extras);
    }

    /**
     * Adds the items of the menu, in display order.
     */
    public abstract void createMenu(CustomMenuList menuItems);

    /**
     * Runs the item with the given id.
     */
    public abstract void handleOnClick(int id);

    /**
     * True while the overlay of this item is the one shown.
     */
    public boolean isSelected(CustomMenuItem item) {
        Fragment overlay = getFragmentManager().findFragmentById(R.id.overlay);
        // Compared with the tag set in showOverlay, the id as a string.
        return overlay != null && getTag(item.getId()).equals(overlay.getTag());
    }

    /**
     * Closes the top overlay; the viewer calls this while the back stack is not empty.
     */
    public void onBackPressed() {
        // The pop runs later; onBackStackChanged then hides the container if no overlay is left.
        getFragmentManager().popBackStack();
    }

    /**
     * The viewer switched to another document: the overlays of the old one are closed.
     */
    public void changeParams(Bundle extras) {
        mExtras = extras;
        // Every overlay entry has this name, so the inclusive pop removes them all.
        getFragmentManager().popBackStack(OVERLAY_BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The overlay container takes touches only while an overlay is shown.
     */
    @Override
    public void onBackStackChanged() {
        // Hidden with GONE when the back stack is empty, so touches reach the viewer.
        setOverlayContainerVisible(getFragmentManager().getBackStackEntryCount() > 0);
    }

    private void setOverlayContainerVisible(boolean visible) {
        FragmentActivity activity = getActivity();
        // Without an activity or container the visibility is left unchanged.
        View container = activity != null ? activity.findViewById(R.id.overlay) : null;
        if (container != null) {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected FragmentActivity getActivity() {
        return mFragment.getActivity();
    }

    protected FragmentManager getFragmentManager() {
        // Needs the curl fragment to be attached to an activity.
        return getActivity().getSupportFragmentManager();
    }

    /**
     * The document shown, or null.
     */
    protected Document getDocument() {
        // Null also when the extras hold no document.
        return mExtras != null ? (Document) mExtras.getParcelable(Document.KEY) : null;
    }

    /**
     * Shows the overlay over the viewer; its fragment tag is the menu item id.
     */
    protected void showOverlay(Fragment overlay, int id) {
        // Allowing state loss, an overlay opened after the state was saved does not throw, but may
        // be lost on restore.
        getFragmentManager().beginTransaction()
                .replace(R.id.overlay, overlay, getTag(id))
                .addToBackStack(OVERLAY_BACK_STACK_NAME)
                .commitAllowingStateLoss();
        // The back stack listener only runs once the transaction is done.
        setOverlayContainerVisible(true);
    }

    /**
     * The overlay of the given menu item id, also one restored after a configuration change.
     */
    protected Fragment findOverlay(int id) {
        return getFragmentManager().findFragmentByTag(getTag(id));
    }

    private static String getTag(int id) {
        // Same string as String.valueOf(id).
        return "" + id;
    }
}
