package com.galrirex.musicals;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Display measurements for the adaptive grid.
 */
final class ScreenUtils
{
    /** Displays at least this many dp wide count as wide, as tablets and landscape phones do. */
    private static final int WIDE_SCREEN_DP = 600;

    private ScreenUtils() {
    }

    static boolean isWideScreen(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.screenWidthDp >= WIDE_SCREEN_DP;
    }

    /** The display's width in pixels. */
    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
