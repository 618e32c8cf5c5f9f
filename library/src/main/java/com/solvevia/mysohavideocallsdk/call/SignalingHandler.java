/*
 * Turns room signaling events into changes to the session's list of remote users and calls to its
 * callbacks. Messages arrive on the given Looper; msg.what picks the event and msg.obj carries its
 * JSON payload. Users are kept as PeerStream entries in streamUsers and matched by uid: join and
 * snapshot events add them, stream events fill in their stream id and audio id, and offer and
 * candidate events go to the session's peer-connection methods.
 */
package com.solvevia.mysohavideocallsdk.call;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.solvevia.mysohavideocallsdk.peer.PeerStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SignalingHandler extends Handler {
    final RtcSession session;

    SignalingHandler(RtcSession session, Looper looper) {
        super(looper);
        this.session = session;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        JSONObject payload;
        // Codes handled are 1, 2, 4, 5, 6, 7 and 8; any other code is ignored.
        switch (msg.what) {
            // a user joined the room
            case 1: {
                // A uid already in streamUsers means the user came back, so onUserReconnected
                // fires and no second entry is added; otherwise a PeerStream is appended before
                // onUserJoinRoom. A missing uid, info or name throws JSONException, which drops
                // the message with no change.
                try {
                    boolean exists = false;
                    payload = (JSONObject) msg.obj;
                    String userId = payload.get("uid").toString();
                    JSONObject info = payload.getJSONObject("info");
                    String userName = info.get("name").toString();
                    for (int i = 0; i < session.streamUsers.size(); i++) {
                        if (session.streamUsers.get(i).getUser().equals(userId)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        session.streamUsers.add(new PeerStream(session.roomId, userName, userId));
                        if (session.sessionUserCallback != null) {
                            session.sessionUserCallback.onUserJoinRoom(userId, userName);
                        }
                    } else {
                        if (session.sessionUserCallback != null) {
                            session.sessionUserCallback.onUserReconnected(userId, userName);
                        }
                    }
                } catch (JSONException ignored) {
                }
                break;
            }
            // a user left the room
            case 4: {
                // The session's removeUser is called before onUserLeaveRoom is reported. A missing
                // uid gives an empty string from optString, which is still passed on.
                payload = (JSONObject) msg.obj;
                String leftUserId = payload.optString("uid");
                session.removeUser(session, leftUserId);
                for (int i = 0; i < session.streamUsers.size(); i++) {
                    if (leftUserId.equals(session.streamUsers.get(i).getUser())) {
                        break;
                    }
                }
                if (session.sessionUserCallback != null) {
                    session.sessionUserCallback.onUserLeaveRoom(leftUserId);
                }
                break;
            }
            // a user lost the connection
            case 5: {
                // Only reports the drop through onUserDisconnected; streamUsers keeps the entry,
                // so a later join with the same uid counts as a reconnection.
                payload = (JSONObject) msg.obj;
                String disconnectedUserId = payload.optString("uid");
                if (session.sessionUserCallback != null) {
                    session.sessionUserCallback.onUserDisconnected(disconnectedUserId);
                }
                break;
            }
            // peers and streams already in the room
            case 6: {
                // Both arrays are optional; a missing one is skipped.
                payload = (JSONObject) msg.obj;
                JSONArray peers = payload.optJSONArray("peers");
                JSONArray streams = payload.optJSONArray("streams");
                try {
                    if (peers != null) {
                        if (peers.length() > 0) {
                            // With an empty list every listed peer is appended and announced in
                            // order, without looking for repeats.
                            if (session.streamUsers.size() <= 0) {
                                for (int i = 0; i < peers.length(); i++) {
                                    JSONObject peer = peers.getJSONObject(i);
                                    JSONObject info = peer.getJSONObject("info");
                                    session.streamUsers.add(new PeerStream(session.roomId, info.getString("name"), peer.getString("uid")));
                                    if (session.sessionUserCallback != null) {
                                        session.sessionUserCallback.onUserJoinRoom(peer.getString("uid"), info.getString("name"));
                                    }
                                }
                            } else {
                                // Otherwise a peer is added only if its uid is in neither
                                // streamUsers nor cachedUsers; for example, with streamUsers
                                // holding A and cachedUsers holding B, a snapshot listing A, B and
                                // C adds only C.
                                for (int i = 0; i < peers.length(); i++) {
                                    JSONObject peer = peers.getJSONObject(i);
                                    JSONObject info = peer.getJSONObject("info");
                                    boolean exists = false;
                                    for (int j = 0; j < session.streamUsers.size(); j++) {
                                        if (session.streamUsers.get(j).getUser().equals(peer.getString("uid"))) {
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        if (!session.cachedUsers.contains(peer.getString("uid"))) {
                                            session.streamUsers.add(new PeerStream(session.roomId, info.getString("name"), peer.getString("uid")));
                                            if (session.sessionUserCallback != null) {
                                                session.sessionUserCallback.onUserJoinRoom(peer.getString("uid"), info.getString("name"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (streams != null) {
                        if (streams.length() > 0) {
                            // Each stream is matched to a user by uid; its streamId becomes the
                            // alias and its audioId the label, and streams for unknown users are
                            // ignored. A JSONException here or in the peer loop stops the rest of
                            // the snapshot but keeps entries already added.
                            for (int i = 0; i < streams.length(); i++) {
                                JSONObject stream = streams.getJSONObject(i);
                                for (int j = 0; j < session.streamUsers.size(); j++) {
                                    if (stream.optString("uid").equals(session.streamUsers.get(j).getUser())) {
                                        session.streamUsers.get(j).setAlias(stream.optString("streamId"));
                                        session.streamUsers.get(j).setLabel(stream.optString("audioId"));
                                        String videoId = stream.optString("videoId");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
                break;
            }
            // a user published a stream
            case 2: {
                try {
                    // A published stream only updates the alias and label of a matching existing
                    // user; a stream for an unknown uid changes nothing, and any exception drops
                    // the message.
                    payload = (JSONObject) msg.obj;
                    JSONObject stream = payload.optJSONObject("stream");
                    assert stream != null;
                    String streamUserId = stream.optString("uid");
                    String streamAlias = stream.optString("streamId");
                    String audioLabel = stream.optString("audioId");
                    String videoLabel = stream.optString("videoId");
                    for (int i = 0; i < session.streamUsers.size(); i++) {
                        if (session.streamUsers.get(i).getUser().equals(streamUserId)) {
                            session.streamUsers.get(i).setAlias(streamAlias);
                            session.streamUsers.get(i).setLabel(audioLabel);
                            PeerStream peerStream = session.streamUsers.get(i);
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            // remote offer
            case 7: {
                // ensureRemotePeer runs before handleOffer, so the offer is handled only after the
                // session's remote-peer step has run for this payload.
                payload = (JSONObject) msg.obj;
                session.ensureRemotePeer(session, payload);
                session.handleOffer(session, payload);
                break;
            }
            // remote ICE candidate
            case 8: {
                // The candidate payload goes straight to the session's addIceCandidate.
                payload = (JSONObject) msg.obj;
                session.addIceCandidate(session, payload);
                break;
            }
        }

    }
}
