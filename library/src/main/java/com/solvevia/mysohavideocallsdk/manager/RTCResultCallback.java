package com.solvevia.mysohavideocallsdk.manager;

/**
 * Result of a call that either succeeds or fails with an RTCController code.
 */
public interface RTCResultCallback {
    void onSuccess();
    void onFail(int errorCode);
}
