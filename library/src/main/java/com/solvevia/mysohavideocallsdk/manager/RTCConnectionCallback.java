package com.solvevia.mysohavideocallsdk.manager;

public interface RTCConnectionCallback {
    /**
     * When connect to signaling success
     */
    void onConnectionSuccess();
    /**
     * When connection fails or reconnecting fails
     */
    void onConnectionFail(String message);
    /**
     * When reconnecting signaling success
     */
    void onReconnectSuccess();

    /**
     * Carries a numeric code with the text, unlike onConnectionFail, which passes only a message.
     */
    void onConnectionError(int code, String message);
    /**
     * When a local client joins room success
     */
    void onJoinSuccess();
    /**
     * When you connected to signaling on socket, then disconnect network
     */
    void onDisconnected();

    void onConnectionClosed();

    /**
     * When trying to reconnect to signaling after the socket has ended
     */
    void onReconnectFail();

}
