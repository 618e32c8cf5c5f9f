/*
 * Delivers a remote peer's video renderer together with that peer's id.
 */
package com.solvevia.mysohavideocallsdk.manager;

import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

public interface RTCClientVideoStreamsCallback {
    void onReceivedMediaStreamFromUser(RTCViewRenderer videoTrack, String peerId);
}
