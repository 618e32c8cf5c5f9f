/*
 * Handles creation of the SDP answer to a remote offer: once the answer exists it is set as the
 * local description of the session's remote peer, and only after that succeeds is it passed to
 * processSessionDescription. Failures go only to the BaseSdpObserver handlers.
 */
package com.solvevia.mysohavideocallsdk.call;

import com.solvevia.mysohavideocallsdk.json.BaseSdpObserver;

import org.webrtc.SessionDescription;

class AnswerCreateObserver extends BaseSdpObserver {
    final RtcSession session;

    AnswerCreateObserver(RtcSession session, String debugTag) {
        super(debugTag);
        this.session = session;
    }

    @Override
    public void onCreateSuccess(final SessionDescription description) {
        super.onCreateSuccess(description);
        // Processing starts only from onSetSuccess, so an answer whose local set fails is never
        // processed.
        session.remotePeer.setLocalDescription(new BaseSdpObserver("RemoteSetLocalSdp") {
            @Override
            public void onSetSuccess() {
                session.processSessionDescription(AnswerCreateObserver.this.session, description);
            }

            @Override
            public void onSetFailure(String error) {
                super.onSetFailure(error);
            }
        }, description);
    }

    @Override
    public void onCreateFailure(String error) {
        super.onCreateFailure(error);
    }
}
