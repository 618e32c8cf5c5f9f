/*
 * Wrappers over android.util.Log that forward the tag and message at the matching level, but only
 * when the LOG switch is on.
 */
package com.solvevia.mysohavideocallsdk.utils;

/**
 * Log class to control if the log will be displayed
 */
public class Log {
    /**
     * Constant switch: while false, every method here returns without output, so calls such as
     * UrlFactory's Log.d print nothing.
     */
    private static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG) android.util.Log.i(tag, string);
    }

    public static void e(String tag, String string) {
        if (LOG) android.util.Log.e(tag, string);
    }

    public static void d(String tag, String string) {
        if (LOG) android.util.Log.d(tag, string);
    }

    public static void v(String tag, String string) {
        if (LOG) android.util.Log.v(tag, string);
    }

    public static void w(String tag, String string) {
        if (LOG) android.util.Log.w(tag, string);
    }
}
