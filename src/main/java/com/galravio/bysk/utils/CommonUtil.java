/*
 * Screen width in pixels from the display metrics, used to size full-width animations.
 */
package com.galravio.bysk.utils;

import android.app.Activity;

public class CommonUtil {
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
