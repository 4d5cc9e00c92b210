package net.cynelin.pagetoflip.clickhandlers;

import android.support.v4.app.Fragment;

/**
 * Interface for starting new fragments.
 */
public interface FragmentStarter {
    /**
     * Returns an int, so callers can keep whatever the implementation reports for the started
     * fragment.
     */
    int startFragment(final Fragment fragment, final boolean addToBackStack);
}
