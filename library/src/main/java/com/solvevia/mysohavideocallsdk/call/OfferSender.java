/*
 * Sends the offer held in pendingDescription as an "offer" request; JoinRequestObserver sets that
 * field when it creates the local offer. Each run stores a fresh random UUID in offerRequestId and
 * uses it as the request id.
 */
package com.solvevia.mysohavideocallsdk.call;

import java.util.UUID;

import com.solvevia.mysohavideocallsdk.json.JsonUtils;
import com.solvevia.mysohavideocallsdk.signaling.SignalingException;

import org.json.JSONObject;

class OfferSender implements Runnable {
    final RtcSession session;

    OfferSender(RtcSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        try {
            JSONObject offer = new JSONObject();
            offer.put("type", session.pendingDescription.type);
            offer.put("sdp", session.pendingDescription.description);
            session.offerRequestId = String.valueOf(UUID.randomUUID());
            session.signalClient.sendRequest("offer", session.offerRequestId,
                    json -> JsonUtils.put(json, "desc", offer));
        } catch (Exception | SignalingException e) {
            session.mainHandler.post(() -> {
                if (session.connectionCallback != null)
                    session.connectionCallback.onConnectionFail(e.getMessage());
            });
        }
    }
}
