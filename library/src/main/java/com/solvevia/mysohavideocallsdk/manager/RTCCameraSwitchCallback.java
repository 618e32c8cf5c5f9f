/*
 * Reports the result of a camera switch: completion, or failure with a message string.
 */
package com.solvevia.mysohavideocallsdk.manager;

public interface RTCCameraSwitchCallback {
    void onCameraSwitchError(String s);
    void onCameraSwitchDone();
}
