/*
 * Base SdpObserver that only logs: successes at debug level, failures at error level with the
 * reason string WebRTC passes in.
 */
package com.solvevia.mysohavideocallsdk.helper;

import com.solvevia.mysohavideocallsdk.utils.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs each SDP event under its tag; callers override what they act on.
 */
public class CustomSdpObserver implements SdpObserver {
    private final String tag;

    public CustomSdpObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // Only the description's type is logged, not its SDP text.
        Log.d(tag, "onCreateSuccess: " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "onSetSuccess");
    }

    @Override
    public void onCreateFailure(String s) {
        Log.e(tag, "onCreateFailure: " + s);
    }

    @Override
    public void onSetFailure(String s) {
        // Set failures share the error level with create failures and are told apart by the
        // message prefix.
        Log.e(tag, "onSetFailure: " + s);
    }
}
