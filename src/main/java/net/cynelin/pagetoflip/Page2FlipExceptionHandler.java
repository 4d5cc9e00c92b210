/*
 * Records a crash in the default shared preferences and then hands the exception to the handler
 * that was installed before. init installs it as the default handler for uncaught exceptions, and
 * hasCrashed reads the recorded flag later, such as on a later start of the app. This code sets
 * the flag but never clears it.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Page2FlipExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String PREFS_CRASH_KEY = "PREFS_CRASH_KEY";
	private final Thread.UncaughtExceptionHandler mOld;
	private final SharedPreferences mPrefs;

	/**
	 * A second call finds this handler already installed and leaves it, so handlers are not
	 * chained twice.
	 */
	public static void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread
				.getDefaultUncaughtExceptionHandler();
		if (current == null
				|| !(current instanceof Page2FlipExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new Page2FlipExceptionHandler(
					context, current));
		}
	}

	public static boolean hasCrashed(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREFS_CRASH_KEY, false);
	}

	private Page2FlipExceptionHandler(Context context,
			Thread.UncaughtExceptionHandler old) {
		mOld = old;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// commit() writes before the process dies with the previous handler.
		mPrefs.edit().putBoolean(PREFS_CRASH_KEY, true).commit();
		// With no previous handler, the call just returns after setting the flag.
		if (mOld != null) {
			mOld.uncaughtException(thread, ex);
		}
	}
}
