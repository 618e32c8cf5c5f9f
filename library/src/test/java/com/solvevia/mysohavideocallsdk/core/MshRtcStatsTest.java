/*
 * These tests check that call statistics are uploaded over HTTPS to a local StatsServer, reached
 * through a ConnectProxy named in the https.proxyHost and https.proxyPort system properties.
 * Before each test, both servers are started, the proxy properties are saved and then pointed at
 * the proxy, and a device id is set. After each test, the properties are restored and the servers
 * stopped. The first test feeds MshRtcStats three hand-made reports. The second test runs a real
 * joined call against the class-wide signaling server. Every check reads samples through
 * samplesOf, which filters by room.
 */
package com.solvevia.mysohavideocallsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.solvevia.mysohavideocallsdk.ProtocolClient;
import com.solvevia.mysohavideocallsdk.Sdk;
import com.solvevia.mysohavideocallsdk.WithSignalingServer;
import com.solvevia.videocall.Stat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.stats.ConnectProxy;
import stubs.stats.StatsServer;

/**
 * Job 16: a joined call's stats samples reach the stats service, through an HTTPS proxy set as JVM
 * properties (the stand-in's certificate is in the trust store that the build sets).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MshRtcStatsTest extends WithSignalingServer {
    private static final String[] PROPERTIES = {"https.proxyHost", "https.proxyPort"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> saved = new HashMap<>();
    private StatsServer stats;
    private ConnectProxy proxy;

    @Before
    public void startServers() throws Exception {
        stats = StatsServer.start();
        // The proxy maps the stats host on port 443 to the local StatsServer port, so uploads
        // addressed to the real host land on the test server.
        proxy = ConnectProxy.start(Map.of(StatsServer.HOST + ":443", stats.getPort()));
        // The previous values are saved before they are overridden so that stopServers can restore
        // them; a null entry means the property was unset.
        for (String name : PROPERTIES) saved.put(name, System.getProperty(name));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
        // The samples' device id comes from this value, which the first test expects as
        // "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServers() throws Exception {
        saved.forEach((name, value) -> {
            // The property is cleared rather than set, because System.setProperty throws on a null
            // value.
            if (value == null) System.clearProperty(name);
            else System.setProperty(name, value);
        });
        proxy.stop();
        stats.stop();
    }

    /**
     * Builds a report holding one RTCStats with id "s1". bytesSent is stored as a BigInteger and
     * framesEncoded as a long, and framesPerSecond is left out entirely when fps is null.
     */
    private static RTCStatsReport report(long timestampUs, String type, String mediaType, long bytes,
                                         long framesEncoded, Double fps) {
        Map<String, Object> members = new HashMap<>();
        members.put("mediaType", mediaType);
        members.put("bytesSent", BigInteger.valueOf(bytes));
        members.put("framesEncoded", framesEncoded);
        if (fps != null) members.put("framesPerSecond", fps);
        return new RTCStatsReport(timestampUs, Map.of("s1", new RTCStats(timestampUs, type, "s1", members)));
    }

    /** The samples received for this room; other tests' calls may still be sending theirs. */
    private List<Stat.WebRTCStats> samplesOf(String room) {
        // Keeps only this room's samples and orders them by capture time, so index 0 is the
        // earliest update.
        List<Stat.WebRTCStats> samples = stats.received();
        samples.removeIf(sample -> !sample.getConferenceId().equals(room));
        samples.sort(Comparator.comparingDouble(Stat.WebRTCStats::getCurrentTime));
        return samples;
    }

    @Test
    public void outboundVideoSamplesCarryTheBitrateOfEachDelta() throws Exception {
        MshRtcStats rtcStats = new MshRtcStats(app);
        // Each update is 5 s after the last, and the expected bitrates are the byte delta times 8
        // over 5 s, in kbit/s. For example, (1,875,000 - 625,000) × 8 / 5 s gives 2000, and the
        // first 625,000 bytes, counted from zero, give 1000.
        rtcStats.updateStats(report(1_000_000, "outbound-rtp", "video", 625_000, 150, 29.97), true, "room-16a", "user-1");
        rtcStats.updateStats(report(6_000_000, "outbound-rtp", "video", 1_875_000, 300, 30.0), true, "room-16a", "user-1");
        // No frame rate known yet: the sample carries 0 fps.
        rtcStats.updateStats(report(11_000_000, "outbound-rtp", "video", 2_500_000, 450, null), true, "room-16a", "user-1");

        // Delivery is asynchronous, so this polls up to 100 × 50 ms (5 s) until all three samples
        // arrive.
        for (int i = 0; i < 100 && samplesOf("room-16a").size() < 3; i++) Thread.sleep(50);
        List<Stat.WebRTCStats> samples = samplesOf("room-16a");
        assertEquals(3, samples.size());
        Stat.WebRTCStats first = samples.get(0), second = samples.get(1);
        // The fps of 29.97 is expected truncated to 29. bytesReceived stays 0 because only
        // outbound-rtp stats were given.
        assertEquals(List.of(1000L, 29L, 150L, 625_000L, 0L), List.of(first.getCurrentOutgoingBitrate(),
                first.getCurrentFPS(), first.getTotalFramesEncoded(), first.getBytesSent(), first.getBytesReceived()));
        assertEquals(List.of(2000L, 30L, 300L, 1_875_000L, 0L), List.of(second.getCurrentOutgoingBitrate(),
                second.getCurrentFPS(), second.getTotalFramesEncoded(), second.getBytesSent(), second.getBytesReceived()));
        assertEquals(List.of("local", "room-16a", "room-16a", "user-1", "device-1"), List.of(second.getTypePeer(),
                second.getConferenceId(), second.getSessionId(), second.getUserId(), second.getDeviceID()));
        // The third sample has no framesPerSecond and expects 0 fps. Its bitrate is (2,500,000 -
        // 1,875,000) × 8 / 5 s = 1000.
        assertEquals(List.of(1000L, 0L, 450L), List.of(samples.get(2).getCurrentOutgoingBitrate(),
                samples.get(2).getCurrentFPS(), samples.get(2).getTotalFramesEncoded()));
    }

    @Test
    public void aJoinedCallSendsBothPeersSamplesEveryFiveSeconds() throws Exception {
        Sdk sdk = new Sdk("token-a").joined(address, "room-16", "Alice");
        assertTrue(sdk.controller.startCall());
        // The remote publisher gives the local call inbound media, so remote samples with bytes
        // received can appear.
        ProtocolClient remote = new ProtocolClient(address, "remote-16").publish("room-16", "Remote");
        try {
            // The wait passes only once both kinds exist: a remote sample (empty user id, bytes
            // received above zero) and a local one (non-empty user id).
            Sdk.waitUntil(() -> samplesOf("room-16").stream().anyMatch(s -> s.getUserId().isEmpty() && s.getBytesReceived() > 0)
                    && samplesOf("room-16").stream().anyMatch(s -> !s.getUserId().isEmpty()), "no samples from both peers");
            for (Stat.WebRTCStats sample : samplesOf("room-16")) {
                // An empty user id marks a remote sample. A local sample's user must have sent ICE
                // candidates through the signaling server.
                assertEquals(sample.getUserId().isEmpty() ? "remote" : "local", sample.getTypePeer());
                if (!sample.getUserId().isEmpty()) assertTrue(server.candidatesFrom(sample.getUserId(), 0) > 0);
            }
        } finally {
            // Cleanup runs in finally, so a timed-out wait still closes the remote peer and
            // releases the controller.
            remote.close();
            sdk.controller.releaseResource(null);
        }
    }
}
