package com.solvevia.mysohavideocallsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.signaling.SignalingServer;

/**
 * Jobs 2 to 4 and 13: connect, join, publish and stop against the signaling stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallTest {
    private static SignalingServer server;
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SignalingServer.start(300);
        address = "localhost:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void connectJoinPublishAndStop() {
        Sdk alice = new Sdk("token-a").joined(address, "room-1", "Alice");
        assertEquals("room-1", alice.controller.getCurrentRoomId());
        assertTrue(alice.controller.startCall());
        Sdk.waitUntil(() -> alice.controller.getLocalAudioState(), "not publishing");
        alice.controller.stopCall();
        alice.await("closed");
    }

    @Test
    public void remoteAudioAndVideoReachTheApp() throws Exception {
        Sdk alice = new Sdk("token-a").joined(address, "room-6", "Alice");
        ProtocolClient remote = new ProtocolClient(address, "remote-1").publish("room-6", "Remote");
        alice.await("video remote-1");
        alice.await("audio remote-1");
        Sdk bob = new Sdk("token-b").joined(address, "room-6", "Bob");
        assertTrue(alice.controller.startCall());
        String aliceUid = bob.await("user joined").split(" ")[2];
        bob.await("audio " + aliceUid);
        bob.await("video remote-1");
        remote.close();
    }
}
