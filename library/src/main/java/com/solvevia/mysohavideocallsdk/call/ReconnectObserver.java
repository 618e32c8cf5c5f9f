/*
 * Observes setting a session description during recovery: on success the session is marked
 * connected, and if it was flagged disconnected the flag is cleared and onReconnectSuccess is
 * posted through mainHandler.
 */
package com.solvevia.mysohavideocallsdk.call;

import com.solvevia.mysohavideocallsdk.json.BaseSdpObserver;

class ReconnectObserver extends BaseSdpObserver {
    final RtcSession session;

    ReconnectObserver(RtcSession session, String debugTag) {
        super(debugTag);
        this.session = session;
    }

    @Override
    public void onSetSuccess() {
        session.connected = true;
        if (session.wasDisconnected) {
            // Clearing the flag before posting means later successful sets without a new
            // disconnect do not report a second reconnection.
            session.wasDisconnected = false;
            session.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (session.connectionCallback != null) {
                        session.connectionCallback.onReconnectSuccess();
                    }
                }
            });
        }
    }

    @Override
    public void onSetFailure(String error) {
        super.onSetFailure(error);
    }
}
