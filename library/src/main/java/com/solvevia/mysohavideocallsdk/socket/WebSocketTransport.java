/*
 * Bridges OkHttp's WebSocket callbacks to the transport Listener: connect opens the socket to the
 * stored URL, text frames are parsed into Message subclasses by their request, response or
 * notification flag, and sendMessage queues JSON text. Once closed is set, incoming frames are
 * dropped, sends are refused and no further events are reported.
 */
package com.solvevia.mysohavideocallsdk.socket;

import com.solvevia.mysohavideocallsdk.manager.RTCConnectionCallback;
import com.solvevia.mysohavideocallsdk.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One WebSocket connection over OkHttp. A failure before the socket opens is onFail; a failure or
 * a close by the server after it opened is onDisconnected; close() is onClose. A reconnect needs
 * a new instance.
 */
public class WebSocketTransport extends AbsWebSocketTransport {
    private static final String TAG = WebSocketTransport.class.getSimpleName();
    private final OkHttpClient client;
    private WebSocket webSocket;
    private Listener listener;
    private volatile boolean opened;
    private volatile boolean closed;

    /**
     * Connection events reach the call through the socket's listener, so the callback is not kept.
     */
    public WebSocketTransport(String url, int timeout, RTCConnectionCallback rtcConnectionCallback) {
        super(url);
        // Only the connect timeout is set, in milliseconds.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void connect(Listener listener) {
        this.listener = listener;
        Request request = new Request.Builder().url(mUrl).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                opened = true;
                // An open that arrives after close() is not reported.
                if (!closed) listener.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (closed) return;
                try {
                    Message message = parse(new JSONObject(text));
                    // A frame carrying none of the three flags parses to null and is ignored.
                    if (message != null) listener.onMessage(message);
                } catch (JSONException e) {
                    Log.e(TAG, "Malformed message: " + text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close with the same code completes the handshake, after
                // which OkHttp calls onClosed.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                lost(null, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                lost(t, response);
            }
        });
    }

    /**
     * Synchronized with close() and guarded by closed, so at most one of onClose, onDisconnected
     * and onFail is reported per instance.
     */
    private synchronized void lost(Throwable cause, Response response) {
        if (closed) return;
        closed = true;
        // A refused connection fails before onOpen, so opened is false and it becomes onFail; a
        // drop after opening becomes onDisconnected.
        if (opened) listener.onDisconnected(cause, response);
        else listener.onFail(cause, response);
    }

    private static Message parse(JSONObject frame) {
        if (frame.optBoolean("request")) {
            return new Message.Request(frame.optString("id"), frame.optString("method"), frame.optJSONObject("data"));
        }
        if (frame.optBoolean("response")) {
            if (frame.optBoolean("ok")) {
                return new Message.Response(frame.optJSONObject("data"), frame.optString("id"), null);
            }
            // A missing errorCode reads as 0 and a missing id or reason as an empty string.
            return new Message.Error(frame.optString("id"), frame.optInt("errorCode"), frame.optString("errorReason"));
        }
        if (frame.optBoolean("notification")) {
            return new Message.Notification(frame.optString("method"), frame.optJSONObject("data"), null);
        }
        return null;
    }

    /**
     * Returns the text sent, or null when it could not be queued.
     */
    @Override
    public String sendMessage(JSONObject message) {
        String text = message.toString();
        // Null before connect, once closed is set, or when OkHttp will not enqueue the text; Peer
        // treats null as a failed send.
        return webSocket != null && !closed && webSocket.send(text) ? text : null;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        // 1000 is the normal-closure status; onClose is reported directly, and a later onClosed or
        // onFailure from OkHttp is then ignored by lost.
        if (webSocket != null) webSocket.close(1000, "close");
        if (listener != null) listener.onClose();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
