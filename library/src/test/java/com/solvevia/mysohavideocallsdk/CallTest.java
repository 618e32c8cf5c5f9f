/*
 * Drives RTCController end to end against a local signaling server: connecting, joining,
 * publishing, stopping, refused requests, room events through a forced drop, reconnect failure
 * without network, and remote media. Every SDK is created through sdk, which records it so
 * releaseSdks frees it after each test, pass or fail. Steps wait on event lines recorded by Sdk,
 * so assertions depend on the exact text of those lines.
 */
package com.solvevia.mysohavideocallsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvevia.mysohavideocallsdk.manager.RTCAudioStateCallback;
import com.solvevia.mysohavideocallsdk.utils.UrlFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 2 to 6 and 11 to 13: calls through RTCController against the signaling stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallTest extends WithSignalingServer {
    private final List<Sdk> sdks = new ArrayList<>();

    @After
    public void releaseSdks() {
        for (Sdk sdk : sdks) sdk.controller.releaseResource(null);
    }

    private Sdk sdk(String token) {
        Sdk sdk = new Sdk(token);
        sdks.add(sdk);
        return sdk;
    }

    /** Whether the local microphone switch is accepted, which it is once publishing. */
    private static boolean publishing(Sdk sdk) {
        // Only errors reported before setLocalAudioState returns are counted, since the list is
        // read right after the call.
        List<Integer> errors = new ArrayList<>();
        sdk.controller.setLocalAudioState(true, new RTCAudioStateCallback() {
            @Override public void onSetLocalStateDone() {}
            @Override public void onSetLocalStateError(int errorCode) { errors.add(errorCode); }
            @Override public void onSetUserStateDone() {}
            @Override public void onSetUserStateError(int errorCode) {}
        });
        return errors.isEmpty();
    }

    @Test
    public void connectJoinPublishAndStop() {
        Sdk alice = sdk("token-a");
        alice.controller.initializeConnection(address);
        alice.await("connected");
        // Refused before joining; after the join it succeeds once, and a second start while
        // already publishing is refused again.
        assertFalse(alice.controller.startCall());
        alice.controller.requestJoinRoom("room-1", "Alice");
        alice.await("joined");
        assertEquals("room-1", alice.controller.getCurrentRoomId());
        assertFalse(publishing(alice));
        assertTrue(alice.controller.startCall());
        // A true startCall does not yet mean publishing: the microphone switch is accepted only
        // after the publish answer arrives, so this polls.
        Sdk.waitUntil(() -> publishing(alice), "the publish answer was not applied");
        assertFalse(alice.controller.startCall());
        alice.controller.stopCall();
        alice.await("closed");
    }

    @Test
    public void connectionTargets() {
        Sdk byDefault = sdk("token-a");
        byDefault.controller.initializeConnection();
        // With no address the connection is expected to fail, while the full wss URL below
        // connects as given.
        byDefault.await("connection failed");
        Sdk asGiven = sdk("token-b");
        asGiven.controller.initializeConnection("wss://" + address + "/ws?uid=given&token=t");
        asGiven.await("connected");
        assertEquals("https://dev-rtc.example/?room=r1&forceH264=true", UrlFactory.getInvitationLink("r1", true, true));
    }

    @Test
    public void refusedJoinsAndStops() {
        Sdk alice = sdk("token-a");
        // A join before any connection reports a connection failure rather than an exception.
        alice.controller.requestJoinRoom("room-3", "Alice");
        alice.await("connection failed");
        alice.controller.initializeConnection(address);
        alice.await("connected");
        // Per the list below, this stop outside a room gives exception 403, and the empty room id
        // and the empty name each give exception 2.
        alice.controller.stopCall();
        alice.controller.requestJoinRoom("", "Alice");
        alice.controller.requestJoinRoom("room-3", "");
        alice.controller.requestJoinRoom("room-3", "Alice");
        alice.await("joined");
        // A second join to the room already joined is refused with 403.
        alice.controller.requestJoinRoom("room-3", "Alice");
        assertEquals(List.of("built", "connection failed Socket is not connected", "connected", "exception 403", "exception 2", "exception 2", "joined", "exception 403"),
                alice.events);
        // Without a token the join still reaches the server, which answers with a 400 error naming
        // the missing fields.
        Sdk noToken = sdk(null).joinedOrNot(address, "room-3", "Nobody");
        noToken.await("error 400 Malformed request: join needs sid and token");
    }

    @Test
    public void roomEventsThroughADropAndALeave() {
        Sdk alice = sdk("token-a").joined(address, "room-5", "Alice");
        Sdk bob = sdk("token-b").joined(address, "room-5", "Bob");
        // Each side must have seen the other join before the drop, so both uids are known.
        String bobUid = alice.uidOf("Bob");
        String aliceUid = bob.uidOf("Alice");
        // Closes every client socket from the server side; both SDKs are expected to reconnect by
        // themselves.
        server.dropAll();
        alice.await("disconnected");
        alice.await("reconnected");
        bob.await("reconnected");
        // No workerThread may be left, so reconnecting must not leave the old socket threads
        // behind.
        Sdk.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("workerThread")), "socket threads left running");
        // The one that rejoins first sees the other join again.
        Sdk.waitUntil(() -> alice.find("user reconnected " + bobUid) != null
                || bob.find("user reconnected " + aliceUid) != null, "no rejoin seen");
        // Alice should see Bob's stop as a disconnect followed by a leave.
        bob.controller.stopCall();
        alice.await("user disconnected " + bobUid);
        alice.await("user left " + bobUid);
    }

    @Test
    public void reconnectWithoutNetworkSpendsTheBudget() {
        Sdk alice = sdk("token-a");
        alice.controller.initializeConnection(address);
        alice.await("connected");
        // Small timeout and reconnect values keep the reconnect attempts short enough to end
        // inside waitUntil's 10 seconds.
        alice.controller.setTimeoutInterval(1);
        alice.controller.setTimeoutReconnect(1);
        alice.controller.requestJoinRoom("room-11", "Alice");
        alice.await("joined");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the reconnect budget is spent after the drop and the session
        // closes without reconnecting.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        server.dropAll();
        alice.await("closed");
        assertTrue(alice.events.indexOf("reconnect failed") > alice.events.indexOf("disconnected"));
        assertFalse(alice.events.contains("reconnected"));
    }

    @Test
    public void remoteAudioAndVideoReachTheApp() throws Exception {
        Sdk alice = sdk("token-a").joined(address, "room-6", "Alice");
        // Publishes one audio and one video track, so Alice receives both as remote media.
        ProtocolClient remote = new ProtocolClient(address, "remote-1").publish("room-6", "Remote");
        alice.await("video remote-1");
        alice.await("audio remote-1");
        Sdk bob = sdk("token-b").joined(address, "room-6", "Bob");
        assertTrue(alice.controller.startCall());
        String aliceUid = bob.uidOf("Alice");
        bob.await("audio " + aliceUid);
        bob.await("video remote-1");
        // Alice must have sent candidates for both targets once she is publishing and receiving.
        assertTrue(server.candidatesFrom(aliceUid, 0) > 0);
        // Alice's answering peer trickles its own candidates, for target 1.
        assertTrue(server.candidatesFrom(aliceUid, 1) > 0);
        remote.close();
    }
}
