/*
 * Reports that a connection to a user in a room was made, and when it closed.
 */
package com.solvevia.mysohavideocallsdk.manager;

public interface RTCSessionStateCallback {

    void onConnectedToUser(String toUserId, String toRoomId);

    void onConnectionCloseForUser(String toUserId);
}
