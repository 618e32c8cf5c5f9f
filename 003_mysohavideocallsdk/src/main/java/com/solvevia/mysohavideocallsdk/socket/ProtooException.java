package com.solvevia.mysohavideocallsdk.socket;

/**
 * This is a checked exception, so callers must catch it or declare it.
 */
public class ProtooException extends Exception{

    public ProtooException(long code, String message) {
    }
}
