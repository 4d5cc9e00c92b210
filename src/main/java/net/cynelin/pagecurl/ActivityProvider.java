package net.cynelin.pagecurl;

import android.support.v4.app.FragmentActivity;

/**
 * Interface to gather the required activity objects for certain tasks.
 */
public interface ActivityProvider {
	/**
	 * Lets components reach the hosting FragmentActivity without holding it themselves.
	 */
	FragmentActivity getActivity();
}
