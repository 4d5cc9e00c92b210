/*
 * Base fragment for overlay screens that keeps its instance across configuration changes.
 * startFragment puts the given fragment in place of the content of R.id.overlay and can add an
 * "OVERLAY" back-stack entry. onBackPressed and refreshAsync are hooks for subclasses; by default
 * the first returns false and the second does nothing.
 */
package net.cynelin.pagetoflip;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class BaseFragment extends Fragment {

    // return false to make super.onBackPressed work
    public boolean onBackPressed(){
        return false;
    }

    // override to refresh fragment from background task. Call From UI Thread
    public void refreshAsync() {}

    public int startFragment(Fragment fragment, boolean addToBackstack) {
        return startFragment(fragment, addToBackstack, null);
    }

    public BaseFragment() {
        super();
        // The instance is retained, so its fields survive activity recreation.
        setRetainInstance(true);
    }

    public int startFragment(Fragment fragment, boolean addToBackstack,  String tag) {
        int id = 0;
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.overlay, fragment, tag);
            if(addToBackstack) {
                ft.addToBackStack("OVERLAY");
            }
            // Commits even after the activity has saved its state. The method returns the commit's
            // back-stack id, or 0 when any exception occurs, for example when the fragment has no
            // activity.
            id = ft.commitAllowingStateLoss();
        } catch (Exception e) {
            PageToFlip.onError(e);
            e.printStackTrace();
        }
        return id;
    }
}
