package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class Utils {
    private Utils() {
    }

    /**
     * Returns the resource that the theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getThemeResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and resourceId holds the final resource.
        if (!theme.resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static int dipToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
