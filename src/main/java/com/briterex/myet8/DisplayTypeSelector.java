/*
 * Sorts the device into one of three classes for the lesson page. Television UI mode wins
 * outright; otherwise the smaller screen side, converted to dp, decides between tablet and phone.
 */
package com.briterex.myet8;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

/**
 * Tells a TV, a tablet (smallest side of at least 600 dp) and a phone apart.
 */
public class DisplayTypeSelector {
    private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    public static String getDisplayType(Context ctx, Point size) {
        UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return FullscreenActivity.DEVICE_TYPE_TV;
        }
        float density = ctx.getResources().getDisplayMetrics().density;
        // Dividing the smaller pixel side by density gives dp, and the cast truncates. For
        // example, 1080x2340 px at density 2.625 is 411 dp, a phone, while 1600x2560 px at density
        // 2.0 is 800 dp, a tablet.
        int smallestWidthDp = (int) (Math.min(size.x, size.y) / density);
        if (smallestWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP) {
            return FullscreenActivity.DEVICE_TYPE_TABLET;
        }
        return FullscreenActivity.DEVICE_TYPE_PHONE;
    }
}
