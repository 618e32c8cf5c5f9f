/*
 * Wraps one RTCController built the way an app would build it, registering itself for every
 * callback and recording each callback as a text line such as "joined" or "user joined <uid>
 * <name>". Tests drive it with joined or joinedOrNot, then block in await or uidOf, which poll
 * those lines through waitUntil. waitUntil idles the Robolectric main looper between checks, so
 * callbacks posted to the main thread run during the wait. The event list is read and written
 * under this object's lock.
 */
package com.solvevia.mysohavideocallsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.solvevia.mysohavideocallsdk.manager.RTCBuilderCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCConnectionCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCController;
import com.solvevia.mysohavideocallsdk.manager.RTCMediaRecordListener;
import com.solvevia.mysohavideocallsdk.manager.RTCMediaStreamsCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCSessionUserCallback;
import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * One SDK instance as an app builds it, recording every callback it receives as a line of text.
 */
public class Sdk implements RTCBuilderCallback, RTCConnectionCallback, RTCSessionUserCallback,
        RTCMediaStreamsCallback, RTCMediaRecordListener {
    public final List<String> events = new ArrayList<>();
    /**
     * Keeps the last renderer per user id; a second video from the same user replaces the first.
     */
    public final Map<String, RTCViewRenderer> renderers = new ConcurrentHashMap<>();
    public final RTCController controller;

    public Sdk(String token) {
        this(token, false);
    }

    public Sdk(String token, boolean audioOnly) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        RTCController.Builder builder = new RTCController.Builder(app).setListener(this).setAudioOnly(audioOnly);
        // A null token skips setToken, leaving the builder without one, as the no-token join test
        // needs.
        controller = (token != null ? builder.setToken(token) : builder).build();
        controller.addSessionCallbacksListener(this);
        controller.addSessionStateListener(this);
        controller.addMediaStreamCallbacksListener(this);
    }

    /** Connects to the signaling stand-in and joins the room under the given name. */
    public Sdk joined(String server, String room, String name) {
        // Waits for joined, so a refused join fails the test after 10 seconds; joinedOrNot leaves
        // that to the caller.
        joinedOrNot(server, room, name).await("joined");
        return this;
    }

    /** Connects to the signaling stand-in and asks to join the room under the given name. */
    public Sdk joinedOrNot(String server, String room, String name) {
        controller.initializeConnection(server);
        await("connected");
        controller.requestJoinRoom(room, name);
        return this;
    }

    /** Runs the main looper until an event starting with the text has arrived, and returns it. */
    public String await(String prefix) {
        String[] found = new String[1];
        // The failure message lists every event so far, to show what did arrive.
        waitUntil(() -> (found[0] = find(prefix)) != null, "no '" + prefix + "' in " + events);
        return found[0];
    }

    /** The uid of the user with this name, once this SDK has seen the user join. */
    public String uidOf(String name) {
        String[] uid = new String[1];
        waitUntil(() -> {
            // Locked while iterating, so a callback adding an event cannot change the list in the
            // middle of the loop.
            synchronized (this) {
                for (String event : events) {
                    // Matches on the trailing name; for "user joined u7 Bob" the uid is the third
                    // word, u7, and a later matching line overwrites an earlier one.
                    if (event.startsWith("user joined ") && event.endsWith(" " + name)) uid[0] = event.split(" ")[2];
                }
            }
            return uid[0] != null;
        }, name + " did not join: " + events);
        return uid[0];
    }

    public synchronized String find(String prefix) {
        // Returns the oldest matching line, so an earlier event hides later ones that start the
        // same way.
        for (String event : events) if (event.startsWith(prefix)) return event;
        return null;
    }

    /**
     * For the lines "user joined a" and "user joined b", the prefix "user joined" gives 2.
     */
    public synchronized int count(String prefix) {
        int count = 0;
        for (String event : events) if (event.startsWith(prefix)) count++;
        return count;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitUntil(BooleanSupplier condition, String failure) {
        // Checks about every 10 ms until 10 seconds pass; an interrupt stops the waiting and fails
        // at once.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the tasks queued on the main looper, which is how main-thread callbacks
            // get delivered in the test.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail(failure);
    }

    /**
     * Every callback records through here, under the same lock that find and count take.
     */
    private synchronized void add(String event) {
        events.add(event);
    }

    @Override public void onSuccess(RTCViewRenderer rtcViewRenderer) { add("built"); }
    @Override public void onException(int code) { add("exception " + code); }
    @Override public void onConnectionSuccess() { add("connected"); }
    @Override public void onConnectionFail(String message) { add("connection failed " + message); }
    @Override public void onReconnectSuccess() { add("reconnected"); }
    @Override public void onConnectionError(int code, String message) { add("error " + code + " " + message); }
    @Override public void onJoinSuccess() { add("joined"); }
    @Override public void onDisconnected() { add("disconnected"); }
    @Override public void onConnectionClosed() { add("closed"); }
    @Override public void onReconnectFail() { add("reconnect failed"); }
    @Override public void onUserJoinRoom(String userId, String userName) { add("user joined " + userId + " " + userName); }
    @Override public void onUserLeaveRoom(String userId) { add("user left " + userId); }
    @Override public void onUserDisconnected(String userId) { add("user disconnected " + userId); }
    @Override public void onUserReconnected(String userId, String eventData) { add("user reconnected " + userId); }

    @Override
    public void onReceivedVideoFromUser(RTCViewRenderer rtcViewRenderer, String userId) {
        renderers.put(userId, rtcViewRenderer);
        add("video " + userId);
    }

    @Override public void onReceivedAudioFromUser(String userId) { add("audio " + userId); }
    @Override public void onRecordingStart() { add("recording started"); }
    @Override public void onRecordingStop() { add("recording stopped"); }
    @Override public void onRecordingError(String message) { add("recording error " + message); }
    @Override public void onRecordingOutOfCapacity() { add("recording out of capacity"); }
}
