package net.cynelin.pagetoflip.clickhandlers;

import android.support.v4.app.DialogFragment;

/**
 * Interface for starting dialog fragments; whether this is implemented by
 * an activity or fragment depends on which one holds the FragmentManager.
 */
public interface DialogFragmentStarter {
    /**
     * Lets click handlers show dialogs without holding a FragmentManager themselves.
     */
    void showDialogFragment(final DialogFragment dialogFragment,
                            final String tag);
}
