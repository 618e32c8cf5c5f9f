/*
 * Sends one locally gathered ICE candidate to the signaling server as a "trickle" request, built
 * as a Runnable so the network call can run off the thread that received the candidate.
 */
package com.solvevia.mysohavideocallsdk.call;

import com.solvevia.mysohavideocallsdk.json.JsonUtils;
import com.solvevia.mysohavideocallsdk.signaling.SignalingException;

import org.json.JSONObject;
import org.webrtc.IceCandidate;

class IceCandidateSender implements Runnable {
    final RtcSession session;
    final IceCandidate candidate;

    IceCandidateSender(RtcSession session, IceCandidate iceCandidate) {
        this.session = session;
        candidate = iceCandidate;
    }

    @Override
    public void run() {
        try {
            JSONObject candidateInput = new JSONObject();
            candidateInput.put("candidate", candidate.sdp);
            candidateInput.put("sdpMid", candidate.sdpMid);
            candidateInput.put("sdpMLineIndex", candidate.sdpMLineIndex);
            candidateInput.put("usernameFragment", "testuser");
            // The candidate object carries the SDP line, media id and m-line index; the payload
            // callback adds it with target 0, and no request id is passed. Any JSON or signaling
            // failure ends run with nothing reported.
            String response = session.signalClient.sendRequest("trickle", null,
                    payload -> {
                        JsonUtils.put(payload, "target", 0);
                        JsonUtils.put(payload, "candidate", candidateInput);
                    });
            JSONObject result = new JSONObject(response);
        } catch (Exception | SignalingException ignored) {
        }
    }
}
