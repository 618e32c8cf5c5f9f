package com.solvevia.mysohavideocallsdk.socket;

import java.util.Random;

/**
 * Helper functions for the socket layer.
 */

public class Utils {

    /**
     * Method to generate random number
     */
    public static long generateRandomNumber() {
        Random r = new Random();
        // Result is always 0 to 9,999,999. A new Random is made on every call, so values cannot be
        // replayed from a seed.
        return r.nextInt(10000000);
    }
}
