package com.solvevia.mysohavideocallsdk;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.signaling.SignalingServer;

/**
 * Test classes whose calls go to the signaling stand-in, started once per class on a free port.
 */
public abstract class WithSignalingServer {
    protected static SignalingServer server;
    protected static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SignalingServer.start(1500);
        address = "localhost:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }
}
