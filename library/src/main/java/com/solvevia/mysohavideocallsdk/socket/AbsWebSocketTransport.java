/*
 * Defines the WebSocket transport contract. A subclass is built with the server URL, which is kept
 * in mUrl, and opens with connect. It reports opening, failure, incoming Message objects,
 * disconnection, closing and reconnection through the given Listener, and sendMessage sends a JSON
 * message and returns a String.
 */
package com.solvevia.mysohavideocallsdk.socket;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class AbsWebSocketTransport {
    protected String mUrl;

    public AbsWebSocketTransport(String url) {
        this.mUrl = url;
    }

    public abstract void connect(Listener listener);
    public abstract String sendMessage(JSONObject message);

    public abstract void close();

    public abstract boolean isClosed();

    public interface Listener {
        void onOpen();
        void onFail(Throwable cause,Response response);
        void onMessage(Message message);
        void onDisconnected(Throwable cause,Response response);
        void onClose();
        void onReconnectSuccess();
    }
}
