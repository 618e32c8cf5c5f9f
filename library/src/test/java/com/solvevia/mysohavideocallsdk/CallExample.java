/*
 * Runs a typical app-side call flow under Robolectric against a local signaling server, printing
 * each callback as it arrives. The test starts the server, grants camera and microphone
 * permissions, and passes the server address to example, which builds a controller and registers a
 * connection callback. Each step then happens inside the callback of the step before it: the
 * connection leads to the join, the join to starting and stopping the call, and the close to
 * releasing resources. A successful release sets the flag the test waits for.
 */
package com.solvevia.mysohavideocallsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.solvevia.mysohavideocallsdk.manager.RTCBuilderCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCConnectionCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCController;
import com.solvevia.mysohavideocallsdk.manager.RTCResultCallback;
import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.signaling.SignalingServer;

/**
 * The README's example, run under Robolectric against the signaling stand-in: the calls an app
 * makes, printing each callback it receives.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallExample {
    /**
     * Set only from releaseResource's success callback, so run ends once the whole chain has
     * finished.
     */
    private boolean released;

    private static void print(String callback) {
        System.out.println("callback: " + callback);
    }

    @Test
    public void run() throws Exception {
        SignalingServer server = SignalingServer.start(SignalingServer.DEFAULT_GRACE_MILLIS);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before example builds the controller, so the built SDK already has camera and
        // microphone permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        example(app, "localhost:" + server.getPort());
        // waitUntil idles the main looper between checks, which lets queued callbacks run; it
        // fails the test after 10 seconds.
        Sdk.waitUntil(() -> released, "the example did not finish");
        server.stop();
    }

    private void example(Context context, String serverAddress) {
        RTCController controller = new RTCController.Builder(context)
                .setToken("my-token")
                .setListener(new RTCBuilderCallback() {
                    @Override public void onSuccess(RTCViewRenderer localView) { print("onSuccess"); }
                    @Override public void onException(int code) { print("onException " + code); }
                })
                .build();
        controller.addSessionCallbacksListener(new RTCConnectionCallback() {
            @Override public void onConnectionSuccess() {
                print("onConnectionSuccess");
                // The join is requested only after the connection succeeds; CallTest expects a
                // join made before connecting to report a connection failure.
                controller.requestJoinRoom("room-1", "Alice");
            }

            @Override public void onJoinSuccess() {
                print("onJoinSuccess");
                print("startCall() -> " + controller.startCall());
                // Later, when the user hangs up:
                controller.stopCall();
            }

            @Override public void onConnectionClosed() {
                print("onConnectionClosed");
                controller.releaseResource(new RTCResultCallback() {
                    @Override public void onSuccess() { print("releaseResource onSuccess"); released = true; }
                    @Override public void onFail(int errorCode) { print("releaseResource onFail " + errorCode); }
                });
            }

            @Override public void onConnectionFail(String message) { print("onConnectionFail " + message); }
            @Override public void onReconnectSuccess() { print("onReconnectSuccess"); }
            @Override public void onConnectionError(int code, String message) { print("onConnectionError " + code); }
            @Override public void onDisconnected() { print("onDisconnected"); }
            @Override public void onReconnectFail() { print("onReconnectFail"); }
        });
        controller.initializeConnection(serverAddress);
    }
}
