package com.solvevia.mysohavideocallsdk.manager;

import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

/**
 * Remote media of a user has arrived: a renderer for its video, or its audio.
 */
public interface RTCMediaStreamsCallback {
    void onReceivedVideoFromUser(RTCViewRenderer rtcViewRenderer, String userId);

    void onReceivedAudioFromUser(String userId);
}
