/*
 * Joins a room over the signaling WebSocket as a bare participant and publishes a fixed SDP offer,
 * so SDK tests can receive remote media without a second SDK. Requests go out with increasing ids,
 * and their replies are taken from a queue that onMessage fills, while frames without a response
 * flag are kept as notifications. Calls must go one at a time, because a reply is matched by
 * arrival order, not by id.
 */
package com.solvevia.mysohavideocallsdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A plain participant speaking the signaling protocol, with its own SDP: it joins a room and
 * publishes a stream with one audio and one video track.
 */
public class ProtocolClient extends WebSocketListener {
    public static final String STREAM_ID = "remote-stream";
    public static final String AUDIO_ID = "remote-audio";
    public static final String VIDEO_ID = "remote-video";
    /**
     * A fixed send-only offer with one Opus audio and one VP8 video section, both tagged with the
     * stream and track ids above.
     */
    private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\n"
            + "a=msid:" + STREAM_ID + " " + AUDIO_ID + "\r\na=rtpmap:111 opus/48000/2\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendonly\r\n"
            + "a=msid:" + STREAM_ID + " " + VIDEO_ID + "\r\na=rtpmap:96 VP8/90000\r\n";

    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    public final List<JSONObject> notifications = new ArrayList<>();
    private final WebSocket socket;
    private int nextId;

    public ProtocolClient(String address, String uid) {
        socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("wss://" + address + "/ws?uid=" + uid + "&token=t").build(), this);
    }

    /** Sends a request and returns its reply frame. */
    public JSONObject request(String method, JSONObject data) throws Exception {
        String id = String.valueOf(++nextId);
        socket.send(new JSONObject().put("request", true).put("id", id).put("method", method).put("data", data).toString());
        // Waits up to 10 seconds for the next reply and fails the test if none comes.
        JSONObject reply = replies.poll(10, TimeUnit.SECONDS);
        if (reply == null) throw new AssertionError("no reply to " + method);
        return reply;
    }

    /** Joins the room as the given name and publishes its audio and video stream. */
    public ProtocolClient publish(String room, String name) throws Exception {
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", SDP);
        // The join already carries the offer; the separate offer request sends the same
        // description again.
        request("join", new JSONObject().put("token", "t").put("sid", room).put("offer", offer)
                .put("info", new JSONObject().put("name", name)));
        request("offer", new JSONObject().put("desc", offer));
        return this;
    }

    public void close() {
        socket.close(1000, "bye");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Frames that fail to parse are dropped without error.
        try {
            JSONObject frame = new JSONObject(text);
            if (frame.optBoolean("response")) replies.add(frame);
            else synchronized (notifications) {
                notifications.add(frame);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    }
}
