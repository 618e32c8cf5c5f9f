/*
 * Checked exception pairing a numeric code with its message; the code is fixed at construction.
 */
package com.solvevia.mysohavideocallsdk.socket;

public class ProtooException extends Exception{
    private final long code;

    public ProtooException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
