/*
 * Sends the local SDP answer to the signaling server as an "answer" request whose payload holds a
 * desc object with the answer's type and SDP text, using a fresh random UUID as the request id.
 */
package com.solvevia.mysohavideocallsdk.call;

import java.util.UUID;

import com.solvevia.mysohavideocallsdk.json.JsonUtils;
import com.solvevia.mysohavideocallsdk.signaling.SignalingException;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

class AnswerSender implements Runnable {
    final RtcSession session;
    final SessionDescription description;

    AnswerSender(RtcSession session, SessionDescription description) {
        this.session = session;
        this.description = description;
    }

    @Override
    public void run() {
        try {
            JSONObject answer = new JSONObject();
            answer.put("type", description.type);
            answer.put("sdp", description.description);
            // pendingId is overwritten on every run, so it always holds the id of the most recent
            // answer request.
            session.pendingId = String.valueOf(UUID.randomUUID());
            session.signalClient.sendRequest("answer", session.pendingId,
                    json -> JsonUtils.put(json, "desc", answer));
        } catch (Exception | SignalingException e) {
            session.mainHandler.post(() -> {
                if (session.connectionCallback != null)
                    session.connectionCallback.onConnectionFail(e.getMessage());
            });
        }
    }
}
