/*
 * These tests record calls to AAC files using Robolectric shadows. The shadow encoder copies its
 * input unchanged, and the shadow microphone fills each read with the current level byte. The
 * tests then parse the file's ADTS frames and check which levels made it to disk. This shows
 * whether pausing dropped audio, whether a remote frame was mixed in, and whether storage failures
 * or a full disk end the recording with the expected events.
 */
package com.solvevia.mysohavideocallsdk.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Environment;

import com.solvevia.mysohavideocallsdk.Sdk;
import com.solvevia.mysohavideocallsdk.WithSignalingServer;
import com.solvevia.mysohavideocallsdk.manager.RTCController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Job 10: recording a call to an AAC file. The host's AAC encoder copies PCM through unchanged, so
 * each ADTS payload shows which microphone samples (all bytes set to {@link #level}) reached it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RecordingTest extends WithSignalingServer {
    /**
     * Each frame is a 960-byte payload plus a 7-byte ADTS header. 960 bytes is 480 mono 16-bit
     * samples, which is 10 ms at 48 kHz.
     */
    private static final int FRAME = 960 + 7;
    /**
     * The level is volatile because the recording thread reads it through the shadow microphone
     * while the test thread changes it.
     */
    private static volatile byte level;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The encoder's processor copies each input buffer to the output, so the PCM bytes become
        // the ADTS payloads.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every byte becomes the level, so with level 1 each little-endian sample reads
                // 0x0101.
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    @Test
    public void aCallIsRecordedPausedResumedAndStopped() throws Exception {
        File dir = tmp.newFolder();
        File file = new File(dir, "call.aac");
        level = 1;
        Sdk alice = recordingCall(dir, "call", "room-r1");
        RTCController c = alice.controller;
        Sdk.waitUntil(() -> file.length() > 20 * FRAME, "no audio in " + file);

        c.setPauseRecording(true);
        level = 2;
        // The 200 ms pause lets frames already in flight reach the file before its size is taken
        // as the paused size.
        Thread.sleep(200);
        long paused = c.getCurrentFileSize();
        Thread.sleep(300);
        assertEquals(paused, file.length());
        // The level is changed to 3 before resuming, so resumed frames carry 3. The final set {1,
        // 3} then shows that no level-2 audio captured during the pause was written.
        level = 3;
        Thread.sleep(100);
        c.setPauseRecording(false);
        Sdk.waitUntil(() -> file.length() > paused + 20 * FRAME, "not resumed");
        // The reported free space must be within 64 MiB (64L << 20 bytes) of the folder's actual
        // free space.
        assertTrue(Math.abs(dir.getFreeSpace() - c.getAvailableDiskSize()) < (64L << 20));

        c.stopCall();
        alice.await("recording stopped");
        Set<Integer> levels = new HashSet<>();
        for (byte[] payload : payloads(file)) levels.add(levelOf(payload));
        assertEquals(Set.of(1, 3), levels);
    }

    @Test
    public void storageThatCannotBeWrittenReportsAnError() {
        // With storage unmounted, joining must report an error and never reach "recording
        // started".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Sdk alice = new Sdk("token-a");
        alice.controller.setAudioRecord(tmp.getRoot().getPath(), "none", alice);
        alice.joined(address, "room-r2", "Alice");
        alice.await("recording error");
        assertNull(alice.find("recording started"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder "missing" is never created, so opening the output file fails and its message
        // is reported.
        Sdk bob = recordingCall(new File(tmp.getRoot(), "missing"), "none", "room-r5");
        bob.await("recording error Failed to open audio output file");
        bob.controller.stopCall();
    }

    @Test
    public void lowFreeSpaceStopsTheRecording() throws Exception {
        File dir = tmp.newFolder();
        // devpts reports no free space, so the file's disk looks full.
        Files.createSymbolicLink(new File(dir, "low.aac").toPath(), Paths.get("/dev/pts/ptmx"));
        Sdk alice = recordingCall(dir, "low", "room-r3");
        alice.await("recording out of capacity");
        alice.await("recording stopped");
        alice.controller.stopCall();
    }

    @Test
    public void remoteAudioIsMixedSampleWiseIntoTheNextLocalFrame() throws Exception {
        File dir = tmp.newFolder();
        File file = new File(dir, "mix.aac");
        level = 100;
        Sdk alice = recordingCall(dir, "mix", "room-r4");
        Sdk.waitUntil(() -> file.length() > FRAME, "no audio in " + file);
        byte[] remote = new byte[640];
        Arrays.fill(remote, (byte) 100);
        // The remote frame is 640 bytes, or 320 samples, each 0x6464, pushed straight into the
        // recorder.
        RecordedAudioToFileController.onDataRemoteAudio(remote, 48000);
        long size = file.length();
        Sdk.waitUntil(() -> file.length() > size + 5 * FRAME, "no audio after the remote frame");
        alice.controller.stopCall();
        alice.await("recording stopped");
        List<byte[]> mixed = new ArrayList<>();
        // Local frames have 960-byte payloads. The single payload of another length is the mixed
        // frame, and it is expected to be 640 bytes, the size of the remote frame.
        for (byte[] payload : payloads(file)) if (payload.length != 960) mixed.add(payload);
        assertEquals(1, mixed.size());
        assertEquals(640, mixed.get(0).length);
        // 0x6464 + 0x6464 is clipped to 0x7FFF in every little-endian sample.
        for (int j = 0; j < 640; j += 2) assertEquals(Short.MAX_VALUE, (short) ((mixed.get(0)[j] & 0xFF) | mixed.get(0)[j + 1] << 8));
    }

    /**
     * Recording is configured before joining, and the test waits for "recording started" before
     * startCall returns.
     */
    private static Sdk recordingCall(File dir, String name, String room) {
        Sdk sdk = new Sdk("token-a");
        sdk.controller.setAudioRecord(dir.getPath(), name, sdk);
        sdk.joined(address, room, "Alice");
        sdk.await("recording started");
        assertTrue(sdk.controller.startCall());
        return sdk;
    }

    /** Checks the file's ADTS headers (mono, 48 kHz, frame lengths) and returns the payloads. */
    private static List<byte[]> payloads(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        List<byte[]> payloads = new ArrayList<>();
        int at = 0;
        while (at < b.length) {
            // Each frame header is checked in turn: the 12-bit sync word 0xFFF, a
            // sampling-frequency index of 3 (48 kHz), and a channel configuration of 1 (mono).
            assertEquals(0xFFF, (b[at] & 0xFF) << 4 | (b[at + 1] & 0xF0) >> 4);
            assertEquals(3, (b[at + 2] & 0x3C) >> 2);
            assertEquals(1, (b[at + 2] & 1) << 2 | (b[at + 3] & 0xC0) >> 6);
            // The 13-bit frame length includes the 7-byte header, so the payload runs from at + 7
            // to at + length.
            int length = (b[at + 3] & 3) << 11 | (b[at + 4] & 0xFF) << 3 | (b[at + 5] & 0xE0) >> 5;
            payloads.add(Arrays.copyOfRange(b, at + 7, at + length));
            at += length;
        }
        // The last frame must end exactly at the file's end, which leaves no trailing partial
        // frame.
        assertEquals(b.length, at);
        return payloads;
    }

    /**
     * Each payload must be a single repeated byte; that byte is returned, so a mixed or mismatched
     * frame fails here.
     */
    private static int levelOf(byte[] payload) {
        for (byte sample : payload) assertEquals(payload[0], sample);
        return payload[0];
    }
}
