package net.cynelin.pagetoflip;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View ids for views created in code, on every API level.
 */
public class IdGenerator {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private IdGenerator() {
    }

    @SuppressLint("NewApi")
    public static int generateViewId() {
        // From API 17 the platform counter is used, so these ids never clash with the ones it
        // hands out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        // If another thread moves the counter between get and compareAndSet, the loop reads again,
        // so two callers never get the same id.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt ids have a non-zero top byte, so generated ids stay below 0x00FFFFFF.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
