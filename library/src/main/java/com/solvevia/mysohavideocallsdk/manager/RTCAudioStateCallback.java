/*
 * Reports local and per-user audio state outcomes: done, or an int error code.
 */
package com.solvevia.mysohavideocallsdk.manager;

public interface RTCAudioStateCallback {
    void onSetLocalStateDone();
    void onSetLocalStateError(int errorCode);

    void onSetUserStateDone();
    void onSetUserStateError(int errorCode);
}
