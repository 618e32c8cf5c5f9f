/*
 * Reports room session events: established, failed, reconnected, joined, disconnected and closed
 * each pass the room id, while connection errors pass a message.
 */
package com.solvevia.mysohavideocallsdk.manager;

public interface RTCSessionConnectionCallback {

    void onSessionEstablished(String strRoomId);

    void onSessionFailed(String strRoomId);

    void onReconnectSuccess(String strRoomId);

    void onConnectionError(String strErr);

    void onJoinSuccess(String strRoomId);

    void onDisconnected(String strRoomId);

    void onConnectionClosed(String strRoomId);
}
