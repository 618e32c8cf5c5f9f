/*
 * Stand-in for WebRTC's org.webrtc.audio.JavaAudioDeviceModule (native engine, not runnable on this
 * JVM). While a peer connection that sends local audio has both descriptions set, it reads 16-bit
 * mono PCM from android.media.AudioRecord in 10 ms frames and hands them to the samples-ready
 * callback. Playout is not rebuilt.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Recording is driven by setRecording from this stub's PeerConnection, a method WebRTC's class
 * does not have. The builder keeps only the samples-ready, record-error and record-state
 * callbacks, so the echo-canceler, noise-suppressor and track settings have no effect.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final int SAMPLE_RATE = 48000;
    private static final int FRAME_BYTES = SAMPLE_RATE / 100 * 2;

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private SamplesReadyCallback samplesReadyCallback;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioRecordStateCallback audioRecordStateCallback;

        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback audioRecordErrorCallback) {
            this.audioRecordErrorCallback = audioRecordErrorCallback;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback audioTrackErrorCallback) {
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback audioRecordStateCallback) {
            this.audioRecordStateCallback = audioRecordStateCallback;
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback audioTrackStateCallback) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Builder settings;
    private final Set<Object> senders = new HashSet<>();
    private Thread recordThread;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    /**
     * A peer connection says whether it now sends local audio; recording runs while any does.
     */
    public synchronized void setRecording(Object sender, boolean sending) {
        if (sending) senders.add(sender);
        else senders.remove(sender);
        if (!senders.isEmpty() && recordThread == null) {
            recordThread = new Thread(this::record, "AudioRecordJavaThread");
            recordThread.start();
        } else if (senders.isEmpty()) {
            recordThread = null;
        }
    }

    private synchronized boolean isCurrent() {
        return recordThread == Thread.currentThread();
    }

    private void record() {
        // Source, rate and channel count are fixed: voice communication, 48000 Hz, mono. WebRTC's
        // builder lets the caller choose the audio source, the sample rate and stereo input.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, FRAME_BYTES * 10);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            if (settings.audioRecordErrorCallback != null) {
                settings.audioRecordErrorCallback.onWebRtcAudioRecordInitError("AudioRecord is not initialized");
            }
            return;
        }
        // No start-error callback is ever made here, whereas WebRTC reports a failed start through
        // onWebRtcAudioRecordStartError.
        audioRecord.startRecording();
        if (settings.audioRecordStateCallback != null) settings.audioRecordStateCallback.onWebRtcAudioRecordStart();
        byte[] frame = new byte[FRAME_BYTES];
        while (isCurrent()) {
            int read = audioRecord.read(frame, 0, FRAME_BYTES);
            if (read < 0) {
                if (settings.audioRecordErrorCallback != null) {
                    settings.audioRecordErrorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + read);
                }
                break;
            }
            if (read > 0 && settings.samplesReadyCallback != null) {
                settings.samplesReadyCallback.onWebRtcAudioRecordSamplesReady(
                        new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, Arrays.copyOf(frame, read)));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        audioRecord.stop();
        audioRecord.release();
        if (settings.audioRecordStateCallback != null) settings.audioRecordStateCallback.onWebRtcAudioRecordStop();
    }

    /**
     * Releases the caller's handle; the factory that was given this module keeps using it.
     */
    @Override
    public void release() {
    }
}
