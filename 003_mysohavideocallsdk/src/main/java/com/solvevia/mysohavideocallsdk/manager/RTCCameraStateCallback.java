package com.solvevia.mysohavideocallsdk.manager;

/**
 * Passed to switchCamera and forwarded to the session's switchCamera.
 */
public interface RTCCameraStateCallback {
    void onCameraSwitchError(String s);
    void onCameraSwitchDone(String message);
}
