/*
 * Matches requests to replies by id: request stores its callback in pendingRequests and sends a
 * JSON frame, onMessage removes and completes that callback when a Response or Error with the id
 * arrives, and onFail, onDisconnected and onClose fail everything still pending. Each transport
 * event updates the connected flag before it is forwarded to the listener. Requests from the
 * server reach the listener with a handler that writes the reply frame through the same transport.
 */
package com.solvevia.mysohavideocallsdk.socket;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

/**
 * Request and reply layer over a socket transport. Each request waits for the reply with its id;
 * replies, errors, notifications and requests from the server also go to the listener.
 */
public class Peer implements AbsWebSocketTransport.Listener {
    public interface Listener {
        void onOpen();

        void onFail(Throwable cause, Response response);

        void onRequest(@NonNull Message.Request request, @NonNull ServerRequestHandler handler);

        void onReconnectSuccess();

        void onError(Message.Error error);

        void onResponse(Message.Response response);

        void onNotification(@NonNull Message.Notification notification);

        void onDisconnected(Throwable cause, Response response);

        void onClose();
    }

    public interface RequestCallback {
        void onSuccess(String data);

        void onFailure(long code, String errorReason);
    }

    /**
     * Answers one request from the server.
     */
    public interface ServerRequestHandler {
        void accept(JSONObject data);

        void reject(long code, String errorReason);
    }

    /**
     * Code with which pending requests fail when the socket is down.
     */
    private static final long ERROR_SOCKET_CLOSED = -1;

    private final AbsWebSocketTransport transport;
    private final Listener listener;
    /**
     * Each id holds one callback, so a second request under an id that is still pending replaces
     * the first callback.
     */
    private final Map<String, RequestCallback> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Set by onOpen and cleared by each loss event; volatile so a request on another thread reads
     * the current value.
     */
    private volatile boolean connected;

    public Peer(@NonNull AbsWebSocketTransport transport, @NonNull Listener listener) {
        this.transport = transport;
        this.listener = listener;
        // This object becomes the transport's listener, so its events arrive at the overrides
        // below.
        transport.connect(this);
    }

    /**
     * Sends a request; a null id is replaced by a random number.
     */
    public void request(String method, String id, @NonNull JSONObject data, @NonNull RequestCallback callback) {
        // A null id becomes the decimal text of Utils.generateRandomNumber(), which is also the
        // key the reply is matched on.
        String requestId = id != null ? id : String.valueOf(Utils.generateRandomNumber());
        JSONObject frame = new JSONObject();
        try {
            frame.put("request", true);
            frame.put("id", requestId);
            frame.put("method", method);
            frame.put("data", data);
        } catch (Exception e) {
            callback.onFailure(ERROR_SOCKET_CLOSED, e.getMessage());
            return;
        }
        // Registering before the send lets a reply that arrives at once still find the callback.
        pendingRequests.put(requestId, callback);
        // Before onOpen, after a loss, or when the transport refuses the text, the entry is
        // removed and the callback fails at once on the caller's thread.
        if (!connected || transport.sendMessage(frame) == null) {
            pendingRequests.remove(requestId);
            callback.onFailure(ERROR_SOCKET_CLOSED, "Socket is not connected");
        }
    }

    public boolean isConnected() {
        return connected && !transport.isClosed();
    }

    public void close() {
        transport.close();
    }

    private void failPendingRequests(String reason) {
        // Works on a copy of the keys, and remove returns null when a reply already took the
        // entry, so each callback fails at most once.
        for (String id : new ArrayList<>(pendingRequests.keySet())) {
            RequestCallback callback = pendingRequests.remove(id);
            if (callback != null) {
                callback.onFailure(ERROR_SOCKET_CLOSED, reason);
            }
        }
    }

    /**
     * Sends the response to a request from the server, with the given name and value pairs.
     */
    private void reply(String id, Object... fields) {
        JSONObject frame = new JSONObject();
        try {
            frame.put("response", true);
            frame.put("id", id);
            // fields alternates name and value: reply(id, "ok", true, "data", d) adds ok=true and
            // data=d to the frame.
            for (int i = 0; i < fields.length; i += 2) frame.put((String) fields[i], fields[i + 1]);
        } catch (Exception ignored) {
        }
        transport.sendMessage(frame);
    }

    @Override
    public void onOpen() {
        connected = true;
        listener.onOpen();
    }

    @Override
    public void onFail(Throwable cause, Response response) {
        connected = false;
        failPendingRequests("Socket failed");
        listener.onFail(cause, response);
    }

    @Override
    public void onMessage(Message message) {
        if (message instanceof Message.Response) {
            Message.Response response = (Message.Response) message;
            // Removing before the callback runs means a repeated reply with the same id finds
            // nothing and only reaches the listener.
            RequestCallback callback = pendingRequests.remove(String.valueOf(response.getId()));
            if (callback != null) {
                // The callback gets the data object's JSON text; a reply without data gives the
                // string "null".
                callback.onSuccess(String.valueOf(response.getData()));
            }
            listener.onResponse(response);
        } else if (message instanceof Message.Error) {
            Message.Error error = (Message.Error) message;
            RequestCallback callback = pendingRequests.remove(String.valueOf(error.getId()));
            if (callback != null) {
                callback.onFailure(error.getErrorCode(), error.getErrorMessage());
            }
            listener.onError(error);
        } else if (message instanceof Message.Notification) {
            listener.onNotification((Message.Notification) message);
        } else if (message instanceof Message.Request) {
            Message.Request request = (Message.Request) message;
            listener.onRequest(request, new ServerRequestHandler() {
                @Override
                public void accept(JSONObject data) {
                    // A null result is sent as an empty object.
                    reply(request.getId(), "ok", true, "data", data != null ? data : new JSONObject());
                }

                @Override
                public void reject(long code, String errorReason) {
                    reply(request.getId(), "ok", false, "errorCode", code, "errorReason", errorReason);
                }
            });
        }
    }

    @Override
    public void onDisconnected(Throwable cause, Response response) {
        connected = false;
        failPendingRequests("Socket disconnected");
        listener.onDisconnected(cause, response);
    }

    @Override
    public void onClose() {
        connected = false;
        failPendingRequests("Socket closed");
        listener.onClose();
    }

    @Override
    public void onReconnectSuccess() {
        // Only forwarded; connected is not changed here.
        listener.onReconnectSuccess();
    }
}
