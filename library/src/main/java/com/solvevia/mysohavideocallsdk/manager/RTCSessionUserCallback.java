/*
 * Receives room membership events keyed by user id: join with a name, leave, disconnect, and
 * reconnect with event data.
 */
package com.solvevia.mysohavideocallsdk.manager;

public interface RTCSessionUserCallback {
    void onUserJoinRoom(String userId, String userName);

    void onUserLeaveRoom(String userId);

    void onUserDisconnected(String userId);

    void onUserReconnected(String userId, String eventData);
}
