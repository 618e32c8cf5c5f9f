/*
 * These tests check that RTCController.Builder rejects a missing context or listener, and that its
 * result depends on the granted permissions. One Results object records the callbacks of both the
 * builder and the release as strings in arrival order, so each test compares the whole sequence.
 * With camera and microphone granted, building and releasing succeed. With the microphone
 * permission missing, the build, initializeConnection and releaseResource each report an error.
 */
package com.solvevia.mysohavideocallsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 1: building the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {
    /**
     * Results implements both callback interfaces, so a single list shows the order in which build
     * and release outcomes arrived.
     */
    static class Results implements RTCBuilderCallback, RTCResultCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(RTCViewRenderer rtcViewRenderer) {
            // An audio-only build passes a null renderer and logs "built"; a default build passes
            // a view and logs "built with view".
            events.add(rtcViewRenderer != null ? "built with view" : "built");
        }

        @Override
        public void onException(int code) {
            events.add("exception " + code);
        }

        @Override
        public void onSuccess() {
            events.add("released");
        }

        @Override
        public void onFail(int errorCode) {
            events.add("release failed " + errorCode);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withPermissionsTheBuilderSucceedsAndCallsAreAccepted() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Results results = new Results();
        RTCController controller = new RTCController.Builder(app).setListener(results).setAudioOnly(true)
                .setToken("token").setEnableNoiseSuppressor(true).build();
        controller.setPauseRecording(false);
        controller.releaseResource(results);
        assertEquals(List.of("built", "released"), results.events);

        Results video = new Results();
        new RTCController.Builder(app).setListener(video).build().releaseResource(video);
        assertEquals(List.of("built with view", "released"), video.events);
    }

    @Test
    public void withoutPermissionsEveryCallReportsForbidden() {
        // Only CAMERA is granted, so RECORD_AUDIO is missing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Results results = new Results();
        RTCController controller = new RTCController.Builder(app).setListener(results).build();
        controller.initializeConnection("localhost:1");
        controller.releaseResource(results);
        // The expected order is: the build reports code 1, then the connection attempt and the
        // release each report 403.
        assertEquals(List.of("exception 1", "exception 403", "release failed 403"), results.events);
    }

    @Test
    public void aBuilderNeedsContextAndListener() {
        // A null context and a missing listener each make build() throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new RTCController.Builder(null).setListener(new Results()).build());
        assertThrows(IllegalStateException.class, () -> new RTCController.Builder(app).build());
    }
}
