/*
 * Handles creation of the local SDP offer used to join a room. The offer is kept in
 * pendingDescription, which OfferSender later sends, then set as the local description of
 * localPeer; only after that set succeeds is a "join" request sent with localUserId as the request
 * id. Its payload carries apiKey as token, roomId as sid, the offer's SDP and type, and an info
 * object with the constructor's id and the session's userName.
 */
package com.solvevia.mysohavideocallsdk.call;

import com.solvevia.mysohavideocallsdk.json.BaseSdpObserver;
import com.solvevia.mysohavideocallsdk.json.JsonUtils;
import com.solvevia.mysohavideocallsdk.signaling.SignalingException;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

class JoinRequestObserver extends BaseSdpObserver {
    final RtcSession session;
    final int peerId;

    JoinRequestObserver(RtcSession session, String debugTag, int id) {
        super(debugTag);
        this.session = session;
        peerId = id;
    }

    @Override
    public void onCreateFailure(String error) {
        super.onCreateFailure(error);
    }

    @Override
    public void onCreateSuccess(final SessionDescription description) {
        super.onCreateSuccess(description);
        session.pendingDescription = description;
        session.localPeer.setLocalDescription(new BaseSdpObserver("localSetLocal") {
            @Override
            public void onSetSuccess() {
                // A JSON or signaling failure here ends the callback with no join sent and is
                // reported through onConnectionFail, while the local description stays set.
                try {
                    JSONObject info = new JSONObject();
                    info.put("id", peerId);
                    info.put("name", session.userName);
                    final JSONObject offer = new JSONObject();
                    offer.put("sdp", description.description);
                    offer.put("type", description.type);
                    session.signalClient.sendRequest("join", session.localUserId,
                            json -> {
                                JsonUtils.put(json, "token", session.apiKey);
                                JsonUtils.put(json, "sid", session.roomId);
                                JsonUtils.put(json, "offer", offer);
                                JsonUtils.put(json, "info", info);
                            });
                } catch (Exception | SignalingException e) {
                    session.mainHandler.post(() -> {
                        if (session.connectionCallback != null)
                            session.connectionCallback.onConnectionFail(e.getMessage());
                    });
                }
            }

            @Override
            public void onSetFailure(String error) {
                super.onSetFailure(error);
            }
        }, description);
    }
}
