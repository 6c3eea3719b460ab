package com.galravio.bysk.utils;

import android.util.Log;

/**
 * The app's log lines, under the tag "bysk" where the caller gives none.
 */
public class LogUtil {
    private static final String TAG = "bysk";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
