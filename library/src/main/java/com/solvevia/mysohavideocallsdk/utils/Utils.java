/*
 * Static call helpers: a random int from the socket package's generator, dp-to-pixel conversion,
 * and the device's Android ID from secure settings.
 */
package com.solvevia.mysohavideocallsdk.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Helper functions for the call.
 */
public class Utils {

    public static int generateRandomNumber() {
        return (int) com.solvevia.mysohavideocallsdk.socket.Utils.generateRandomNumber();
    }

    /**
     * Rounds half up: 10 dp at density 2.75 is 27.5, giving 28.
     */
    public static int pxFromDp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
