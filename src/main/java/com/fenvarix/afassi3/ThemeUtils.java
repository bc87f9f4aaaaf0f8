/*
 * Reads display values through a Context: the theme's primary colour, resolved from the appcompat
 * colorPrimary attribute, and the application's label as the package manager loads it.
 */
package com.fenvarix.afassi3;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme's primary colour.
     */
    public static int getDefaultColor(Context context) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value.data holds the final colour.
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    public static String getAppLabel(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
