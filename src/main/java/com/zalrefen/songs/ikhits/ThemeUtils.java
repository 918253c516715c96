/*
 * Each lookup asks the context's theme for one attribute through a one-element TypedArray and
 * reads index 0. It recycles the array in a finally block, so the array is released even if the
 * read throws.
 */
package com.zalrefen.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /**
     * The fallback is returned when the theme leaves the attribute unset; the one-argument form
     * passes 0, a fully transparent colour.
     */
    private static int resolveColor(Context context, int attr, int fallback) {
        final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** The resource the attribute names, or 0. */
    static int resolveResourceId(Context context, int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The wrapper applies the given theme over the context, for inflating views in that style.
     */
    static Context createThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }
}
