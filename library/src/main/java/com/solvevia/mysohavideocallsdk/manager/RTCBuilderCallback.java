/*
 * Receives the built renderer on success, or an int error code on failure.
 */
package com.solvevia.mysohavideocallsdk.manager;

import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

public interface RTCBuilderCallback {
    void onSuccess(RTCViewRenderer rtcViewRenderer);
    void onException(int code);
}
