/*
 * Checks media controls around a call: local and remote microphone switches, the speakerphone,
 * remote video on and off, state getters, and video settings that are accepted before publishing
 * and refused after. Some tests go through RTCController via Sdk; others build MshVideoCall
 * directly through Results, which records each callback as a line and keeps remote renderers by
 * user id. A local microphone switch succeeds only once the publish answer has been applied, so
 * awaitPublishing repeats that switch as a readiness probe before later assertions.
 */
package com.solvevia.mysohavideocallsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;

import com.solvevia.mysohavideocallsdk.core.MshVideoCall;
import com.solvevia.mysohavideocallsdk.manager.RTCAudioStateCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCBuilderCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCCameraSwitchCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCConnectionCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCController.VideoBandwidth;
import com.solvevia.mysohavideocallsdk.manager.RTCController.VideoCodec;
import com.solvevia.mysohavideocallsdk.manager.RTCController.VideoQuality;
import com.solvevia.mysohavideocallsdk.manager.RTCMediaStreamsCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCResultCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCSessionUserCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCVideoStateCallback;
import com.solvevia.mysohavideocallsdk.model.RemoteUser;
import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Jobs 7 to 9 and 15: media controls during a call.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MediaControlsTest extends WithSignalingServer {

    /** Records what the SDK reports, one line an event; its callbacks all run on the test thread. */
    static class Results implements RTCBuilderCallback, RTCConnectionCallback, RTCSessionUserCallback,
            RTCMediaStreamsCallback, RTCAudioStateCallback, RTCVideoStateCallback, RTCResultCallback, RTCCameraSwitchCallback {
        /**
         * Appended in callback order; several tests compare the whole list, so an extra or missing
         * line fails them.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Filled by onReceivedVideoFromUser so tests can inspect a view's background after video
         * switches.
         */
        final Map<String, RTCViewRenderer> renderers = new HashMap<>();

        /** A call object built directly, reporting here. */
        MshVideoCall call() {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            // This object is also the builder callback, so the event list starts with built, as
            // the settings test asserts.
            MshVideoCall call = new MshVideoCall(app, true, false, false, false, this, "token");
            call.addSessionCallbacksListener(this);
            call.addSessionStateListener(this);
            call.addMediaStreamCallbacksListener(this);
            return call;
        }

        /**
         * Connects, then joins, waiting on each event in turn, since a join before connecting
         * fails.
         */
        MshVideoCall join(MshVideoCall call, String room) {
            call.initializeConnection(address);
            await("connected");
            call.requestJoinRoom(room, "Alice");
            await("joined");
            return call;
        }

        /**
         * Returns the first event starting with the prefix, polling through Sdk.waitUntil, which
         * fails after 10 seconds.
         */
        String await(String prefix) {
            String[] found = new String[1];
            Sdk.waitUntil(() -> (found[0] = events.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse(null)) != null,
                    "no '" + prefix + "'");
            return found[0];
        }

        @Override public void onSuccess(RTCViewRenderer rtcViewRenderer) { events.add("built"); }
        @Override public void onException(int code) { events.add("exception " + code); }
        @Override public void onConnectionSuccess() { events.add("connected"); }
        @Override public void onConnectionFail(String message) { events.add("connection failed"); }
        @Override public void onReconnectSuccess() { }
        @Override public void onConnectionError(int code, String message) { events.add("error " + code); }
        @Override public void onJoinSuccess() { events.add("joined"); }
        @Override public void onDisconnected() { }
        @Override public void onConnectionClosed() { }
        @Override public void onReconnectFail() { }
        @Override public void onUserJoinRoom(String userId, String userName) { events.add("user joined " + userId); }
        @Override public void onUserLeaveRoom(String userId) { }
        @Override public void onUserDisconnected(String userId) { }
        @Override public void onUserReconnected(String userId, String eventData) { }

        @Override
        public void onReceivedVideoFromUser(RTCViewRenderer rtcViewRenderer, String userId) {
            renderers.put(userId, rtcViewRenderer);
            events.add("video " + userId);
        }

        @Override public void onReceivedAudioFromUser(String userId) { events.add("audio " + userId); }
        @Override public void onSetLocalStateDone() { events.add("local done"); }
        @Override public void onSetLocalStateError(int errorCode) { events.add("local error " + errorCode); }
        @Override public void onSetUserStateDone() { events.add("user done"); }
        @Override public void onSetUserStateError(int errorCode) { events.add("user error " + errorCode); }
        @Override public void onSuccess() { events.add("ok"); }
        @Override public void onFail(int errorCode) { events.add("fail " + errorCode); }
        @Override public void onCameraSwitchError(String s) { events.add("camera error"); }
        @Override public void onCameraSwitchDone() { events.add("camera switched"); }
    }

    /** Runs the looper until the local microphone switch succeeds, that is until the publish answer is applied. */
    private static void awaitPublishing(BiConsumer<Boolean, RTCAudioStateCallback> setLocalAudioState) {
        // A fresh Results keeps the probe's events out of the test's own list.
        Results probe = new Results();
        Sdk.waitUntil(() -> {
            // Switching the microphone on is repeated until an attempt reports local done; errors
            // before that are ignored.
            setLocalAudioState.accept(true, probe);
            return probe.events.contains("local done");
        }, "never publishing");
    }

    private static int background(View view) {
        // Assumes the background is a plain color drawable; the tests expect black when video is
        // off and transparent when it is on.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void localMicrophoneSwitchesOncePublishing() {
        Sdk alice = new Sdk("token-a").joined(address, "room-7", "Alice");
        Results results = new Results();
        // Before publishing the switch is refused with 403, and only the error callback fires.
        alice.controller.setLocalAudioState(false, results);
        assertEquals(List.of("local error 403"), results.events);
        assertTrue(alice.controller.startCall());
        awaitPublishing(alice.controller::setLocalAudioState);
        // Once publishing, each switch reports local done and the getter follows the last value
        // set.
        alice.controller.setLocalAudioState(false, results);
        assertFalse(alice.controller.getLocalAudioState());
        alice.controller.setLocalAudioState(true, results);
        assertTrue(alice.controller.getLocalAudioState());
        assertEquals(List.of("local error 403", "local done", "local done"), results.events);
    }

    @Test
    public void remoteUserAudioTurnsOffAndOn() throws Exception {
        Sdk alice = new Sdk("token-a").joined(address, "room-8", "Alice");
        ProtocolClient remote = new ProtocolClient(address, "remote-8").publish("room-8", "Remote");
        alice.await("audio remote-8");
        // Reaches the private call object and its remote user list by field name, so renaming
        // those fields breaks this test.
        MshVideoCall call = ReflectionHelpers.getField(alice.controller, "mshVideoCall");
        List<RemoteUser> users = ReflectionHelpers.getField(call, "arrRemoteUser");
        // Only remote-8 has joined besides Alice, so the first remote user's first audio track is
        // its track.
        AudioTrack track = users.get(0).getStreamData().audioTracks.get(0);
        Results results = new Results();
        // Switching a remote user's audio changes that track's enabled flag directly and reports
        // user done.
        alice.controller.setUserAudioState("remote-8", false, results);
        assertFalse(track.enabled());
        alice.controller.setUserAudioState("remote-8", true, results);
        assertTrue(track.enabled());
        assertEquals(List.of("user done", "user done"), results.events);
        remote.close();
    }

    @Test
    public void userAudioOfAnUnknownIdIsNotFoundAndOwnIdIsLocal() {
        Sdk alice = new Sdk("token-a").joined(address, "room-8b", "Alice");
        Sdk bob = new Sdk("token-b").joined(address, "room-8b", "Bob");
        // Waits until Alice's SDK has seen Bob, so her remote user list is filled before the
        // lookups.
        alice.uidOf("Bob");
        Results results = new Results();
        alice.controller.setUserAudioState("nobody", false, results);
        // Bob's record of Alice's uid is Alice's own id; passing it is handled as a local switch,
        // refused with 403 because she is not publishing.
        alice.controller.setUserAudioState(bob.uidOf("Alice"), false, results);
        assertEquals(List.of("user error 404", "local error 403"), results.events);
    }

    @Test
    public void speakerSwitchesOncePerChange() {
        Sdk alice = new Sdk("token-a");
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        alice.controller.setSpeaker(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        alice.controller.setSpeaker(false);
        assertFalse(audioManager.isSpeakerphoneOn());
        // After the speaker is turned on outside the SDK, setSpeaker(false) is expected to leave
        // it on, since the SDK's last request was already false.
        audioManager.setSpeakerphoneOn(true);
        alice.controller.setSpeaker(false);
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void remoteVideoTurnsOffAndOnThroughTheCallObject() throws Exception {
        Results results = new Results();
        // Built directly, so setVideoStateForUser and its getter are called on MshVideoCall
        // itself.
        MshVideoCall call = results.join(results.call(), "room-15");
        ProtocolClient remote = new ProtocolClient(address, "remote-15").publish("room-15", "Remote");
        results.await("video remote-15");
        View view = results.renderers.get("remote-15");
        // Turning video off is expected to paint the remote view black, and turning it on again to
        // make it transparent.
        call.setVideoStateForUser("remote-15", false, results);
        assertEquals(Color.BLACK, background(view));
        call.setVideoStateForUser("remote-15", true, results);
        assertEquals(Color.TRANSPARENT, background(view));
        // Counted rather than compared as a list, since the join added other events too.
        assertEquals(2, results.events.stream().filter("user done"::equals).count());
        assertTrue(call.getVideoStateForUser("remote-15"));
        remote.close();
    }

    @Test
    public void stateGettersTellVideoFromAudioAndOwnIdIsLocal() {
        Results results = new Results();
        MshVideoCall call = results.join(results.call(), "room-15b");
        // Bob is audio-only, so after he publishes Alice should see his audio but still report his
        // video as off.
        Sdk bob = new Sdk("token-b", true).joined(address, "room-15b", "Bob");
        // The third word of a Results join line is the uid: "user joined u1" splits to u1.
        String bobUid = results.await("user joined").split(" ")[2];
        // Bob's SDK records Alice joining, which gives her own uid as the server assigned it.
        String ownUid = bob.await("user joined").split(" ")[2];
        assertFalse(call.getVideoStateForUser(bobUid));
        assertTrue(bob.controller.startCall());
        results.await("audio " + bobUid);
        assertTrue(call.getAudioStateForUser(bobUid));
        assertFalse(call.getVideoStateForUser(bobUid));
        assertFalse(call.getVideoStateForUser(ownUid));
        // Alice's own uid is handled as local, refused with 403 before publishing.
        call.setVideoStateForUser(ownUid, false, results);
        assertEquals("local error 403", results.events.get(results.events.size() - 1));
    }

    @Test
    public void settingsAreTakenBeforeJoinOrPublishingAndRefusedAfter() {
        Results results = new Results();
        MshVideoCall call = results.call();
        // Before connecting, switching camera reports an error, while quality, codec and bandwidth
        // settings each succeed.
        call.switchCamera(results);
        call.setVideoQuality(VideoQuality.VIDEO_HD, results);
        call.setVideoCodec(VideoCodec.VP9, results);
        call.setVideoBandwidth(VideoBandwidth.VIDEO_BW_512, results);
        results.join(call, "room-15c");
        // After the join, quality and bandwidth are refused with 403, but the codec is still taken
        // until publishing starts.
        call.setVideoQuality(VideoQuality.VIDEO_FHD, results);
        call.setVideoBandwidth(VideoBandwidth.VIDEO_BW_1024, results);
        call.setVideoCodec(VideoCodec.H264, results);
        assertTrue(call.startVideoCall());
        awaitPublishing(call::setLocalAudioState);
        // Once publishing, a codec change is refused too.
        call.setVideoCodec(VideoCodec.VP8, results);
        assertEquals(List.of("built", "camera error", "ok", "ok", "ok", "connected", "joined",
                "fail 403", "fail 403", "ok", "fail 403"), results.events);
    }
}
