/*
 * A stand-in for the real signaling server: a wss server that keeps rooms of peers, answers the
 * SDK's join/offer/answer/trickle/leave requests and sends it the room's notifications.
 */
package stubs.signaling;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Clients connect to wss://localhost:PORT/ws?uid=...&token=...; the certificate is the classpath
 * resource signaling-server.p12, trusted through standin-truststore.p12.
 */
public class SignalingServer extends WebSocketServer {
    public static final String STORE_PASSWORD = "signaling";
    public static final long DEFAULT_GRACE_MILLIS = 3000;

    /** One client connection; it is in the room sid once it has joined. */
    private static final class Peer {
        final WebSocket conn;
        final String uid;
        String sid;
        JSONObject info = new JSONObject();
        String offerSdp, streamId, audioId, videoId;
        final int[] candidates = new int[2];

        Peer(WebSocket conn, String uid) {
            this.conn = conn;
            this.uid = uid;
        }
    }

    /** Guards the rooms; not the server itself, which Java-WebSocket locks while it stops. */
    private final Object lock = new Object();
    private final long graceMillis;
    private final Map<String, Map<String, Peer>> rooms = new HashMap<>();
    private final ScheduledExecutorService timers;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public SignalingServer(int port, long graceMillis) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.graceMillis = graceMillis;
        timers = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "signaling-grace");
            t.setDaemon(true);
            return t;
        });
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext()));
    }

    /** Starts a server on a free port and returns it once it is listening; see {@link #getPort()}. */
    public static SignalingServer start(long graceMillis) throws InterruptedException {
        SignalingServer server = new SignalingServer(0, graceMillis);
        server.startAndWait();
        return server;
    }

    private void startAndWait() throws InterruptedException {
        start();
        started.await();
        if (startError != null) throw new IllegalStateException("Cannot listen", startError);
    }

    public static void main(String[] args) throws InterruptedException {
        SignalingServer server = new SignalingServer(Integer.parseInt(args[0]), DEFAULT_GRACE_MILLIS);
        server.startAndWait();
        System.out.println("Signaling stand-in listening on wss://localhost:" + server.getPort() + "/ws");
    }

    private static SSLContext sslContext() {
        try (InputStream in = SignalingServer.class.getResourceAsStream("/signaling-server.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load signaling-server.p12", e);
        }
    }

    /** Closes every client socket without a close handshake, as when the network goes away. */
    public void dropAll() {
        for (WebSocket conn : getConnections()) {
            conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        synchronized (lock) {
            timers.shutdownNow();
        }
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (lock) {
            String uid = queryParam(handshake.getResourceDescriptor(), "uid");
            if (uid == null || uid.isEmpty()) {
                conn.close(CloseFrame.POLICY_VALIDATION, "uid required");
                return;
            }
            conn.setAttachment(new Peer(conn, uid));
        }
    }

    private static String queryParam(String resource, String name) {
        String query = URI.create(resource).getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (lock) {
            Peer peer = conn.getAttachment();
            if (peer == null) return;
            JSONObject request;
            try {
                request = new JSONObject(text);
            } catch (JSONException e) {
                sendError(conn, null, 400, "Malformed request: not JSON");
                return;
            }
            Object id = request.isNull("id") ? null : request.opt("id");
            String method = request.optString("method", null);
            JSONObject data = request.optJSONObject("data");
            if (!request.optBoolean("request") || id == null || method == null) {
                sendError(conn, id, 400, "Malformed request: request, id and method are required");
                return;
            }
            if (data == null) data = new JSONObject();
            switch (method) {
                case "join":
                    join(peer, id, data);
                    break;
                case "offer":
                    offer(peer, id, data);
                    break;
                case "answer":
                    if (data.optJSONObject("desc") == null) {
                        sendError(conn, id, 400, "Malformed request: answer needs desc");
                        return;
                    }
                    sendOk(conn, id, new JSONObject());
                    break;
                case "trickle":
                    trickle(peer, id, data);
                    break;
                case "leave":
                    sendOk(conn, id, new JSONObject());
                    leaveRoom(peer);
                    break;
                default:
                    sendError(conn, id, 404, "Unknown method: " + method);
            }
        }
    }

    private void join(Peer peer, Object id, JSONObject data) {
        String sid = data.optString("sid", "");
        if (sid.isEmpty() || data.optString("token", "").isEmpty()) {
            sendError(peer.conn, id, 400, "Malformed request: join needs sid and token");
            return;
        }
        if (peer.sid != null && !peer.sid.equals(sid)) leaveRoom(peer);
        JSONObject info = data.optJSONObject("info");
        peer.info = info != null ? info : new JSONObject();
        peer.sid = sid;
        // A peer already in the room under this uid (a rejoin) is replaced; its timer then finds
        // it gone.
        rooms.computeIfAbsent(sid, k -> new HashMap<>()).put(peer.uid, peer);
        sendOk(peer.conn, id, new JSONObject());

        JSONArray peers = new JSONArray();
        JSONArray streams = new JSONArray();
        for (Peer other : others(peer)) {
            peers.put(json("uid", other.uid, "info", json("name", other.info.optString("name"))));
            if (other.streamId != null) streams.put(stream(other));
        }
        notify(peer.conn, "peer-list", json("peers", peers, "streams", streams));
        for (Peer other : others(peer)) {
            if (other.streamId != null) {
                notify(peer.conn, "offer", remoteOffer(other));
                sendCandidate(peer.conn, 1);
            }
        }
        for (Peer other : others(peer)) {
            notify(other.conn, "peer-join", json("uid", peer.uid, "info", peer.info));
        }
    }

    private void offer(Peer peer, Object id, JSONObject data) {
        JSONObject desc = data.optJSONObject("desc");
        if (desc == null || desc.optString("sdp", "").isEmpty()) {
            sendError(peer.conn, id, 400, "Malformed request: offer needs desc.sdp");
            return;
        }
        String sdp = desc.optString("sdp");
        peer.offerSdp = sdp;
        peer.streamId = peer.audioId = peer.videoId = null;
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                peer.streamId = ids[0];
                String trackId = ids.length > 1 ? ids[1] : null;
                if (kind.equals("audio")) peer.audioId = trackId;
                if (kind.equals("video")) peer.videoId = trackId;
            }
        }
        sendOk(peer.conn, id, json("type", "answer", "sdp", answerSdp(sdp)));
        sendCandidate(peer.conn, 0);
        if (peer.streamId == null) return;
        for (Peer other : others(peer)) {
            notify(other.conn, "stream-add", json("stream", stream(peer)));
            notify(other.conn, "offer", remoteOffer(peer));
            sendCandidate(other.conn, 1);
        }
    }

    /** The offer with each direction flipped; the server sends no media, so msid lines are left out. */
    static String answerSdp(String offerSdp) {
        StringBuilder answer = new StringBuilder();
        for (String line : offerSdp.split("\r?\n")) {
            if (line.startsWith("a=msid:")) continue;
            if (line.equals("a=sendonly")) line = "a=recvonly";
            else if (line.equals("a=recvonly")) line = "a=sendonly";
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }

    private void trickle(Peer peer, Object id, JSONObject data) {
        JSONObject candidate = data.optJSONObject("candidate");
        if (candidate == null) {
            sendError(peer.conn, id, 400, "Malformed request: trickle needs candidate");
            return;
        }
        // The candidate is for the server's end of that connection; it sends no media.
        sendOk(peer.conn, id, new JSONObject());
        peer.candidates[data.optInt("target") == 0 ? 0 : 1]++;
    }

    /** How many candidates the client with this uid has trickled for a target (0 publishing, 1 answering). */
    public int candidatesFrom(String uid, int target) {
        synchronized (lock) {
            int count = 0;
            for (WebSocket conn : getConnections()) {
                Peer peer = conn.getAttachment();
                if (peer != null && peer.uid.equals(uid)) count += peer.candidates[target];
            }
            return count;
        }
    }

    /**
     * The server's own host candidate for the client's connection that publishes (target 0) or
     * that answers the server's offers (target 1).
     */
    private void sendCandidate(WebSocket conn, int target) {
        notify(conn, "trickle", json("target", target, "candidate", json(
                "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + getPort() + " typ host",
                "sdpMid", "0", "sdpMLineIndex", 0)));
    }

    private boolean inRoom(Peer peer) {
        Map<String, Peer> room = peer.sid != null ? rooms.get(peer.sid) : null;
        return room != null && room.get(peer.uid) == peer;
    }

    private void leaveRoom(Peer peer) {
        if (inRoom(peer)) {
            Map<String, Peer> room = rooms.get(peer.sid);
            room.remove(peer.uid);
            if (room.isEmpty()) rooms.remove(peer.sid);
            for (Peer other : room.values()) {
                notify(other.conn, "peer-leave", json("uid", peer.uid));
            }
        }
        peer.sid = null;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (lock) {
            Peer peer = conn.getAttachment();
            if (peer == null || !inRoom(peer)) return;
            for (Peer other : others(peer)) {
                notify(other.conn, "peer-disconnected", json("uid", peer.uid));
            }
            if (timers.isShutdown()) return;
            timers.schedule(() -> {
                synchronized (lock) {
                    leaveRoom(peer);
                }
            }, graceMillis, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Signaling stand-in: " + ex);
        if (conn == null) {
            // A server error before onStart means it could not listen.
            startError = ex;
            started.countDown();
        }
    }

    private List<Peer> others(Peer peer) {
        List<Peer> list = new ArrayList<>();
        Map<String, Peer> room = peer.sid != null ? rooms.get(peer.sid) : null;
        if (room != null) {
            for (Peer other : room.values()) {
                if (!other.uid.equals(peer.uid)) list.add(other);
            }
        }
        return list;
    }

    private static JSONObject stream(Peer peer) {
        return json("uid", peer.uid, "streamId", peer.streamId, "audioId", peer.audioId, "videoId", peer.videoId);
    }

    private static JSONObject remoteOffer(Peer publisher) {
        return json("type", "offer", "sdp", publisher.offerSdp);
    }

    private static void sendOk(WebSocket conn, Object id, JSONObject data) {
        send(conn, json("response", true, "id", id, "ok", true, "data", data));
    }

    private static void sendError(WebSocket conn, Object id, int code, String reason) {
        send(conn, json("response", true, "id", id, "ok", false, "errorCode", code, "errorReason", reason));
    }

    private static void notify(WebSocket conn, String method, JSONObject data) {
        send(conn, json("notification", true, "method", method, "data", data));
    }

    /** An object from name/value pairs; a null value leaves its name out. */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static void send(WebSocket conn, JSONObject frame) {
        try {
            conn.send(frame.toString());
        } catch (WebsocketNotConnectedException ignored) {
            // That peer's own close is handled in onClose.
        }
    }
}
