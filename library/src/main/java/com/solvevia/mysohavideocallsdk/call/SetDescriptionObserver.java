/*
 * Observes setting a session description where success needs no follow-up; only failures reach
 * BaseSdpObserver, and the session argument is not stored.
 */
package com.solvevia.mysohavideocallsdk.call;

import com.solvevia.mysohavideocallsdk.json.BaseSdpObserver;

class SetDescriptionObserver extends BaseSdpObserver {
    SetDescriptionObserver(RtcSession session, String debugTag) {
        super(debugTag);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onSetFailure(String error) {
        super.onSetFailure(error);
    }
}
