/*
 * Callback for error messages, and for a finished build with the target user and the local
 * renderer.
 */
package com.solvevia.mysohavideocallsdk.manager;

import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

public interface RTCClientCallback {

    void onExceptionCallback(String message);

    void onBuildSuccess(String toUserId, RTCViewRenderer localRendered);
}
