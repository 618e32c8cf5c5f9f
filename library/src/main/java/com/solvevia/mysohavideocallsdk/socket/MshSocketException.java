/*
 * Throwable that carries a numeric error code and a reason string, both held in private fields set
 * once by the constructor.
 */
package com.solvevia.mysohavideocallsdk.socket;

public class MshSocketException extends Throwable{
    private long error;
    private String errorReason;

    public MshSocketException(final long error, final String errorReason) {
        this.error = error;
        this.errorReason = errorReason;
    }
}
