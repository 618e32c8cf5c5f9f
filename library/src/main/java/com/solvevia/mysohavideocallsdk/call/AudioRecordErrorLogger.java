/*
 * Receives the audio-recording error callbacks of WebRTC's JavaAudioDeviceModule, one each for
 * init, start and runtime failures; each builds a message from the description string, and the
 * start case adds its error code. The session handed to the constructor is not stored.
 */
package com.solvevia.mysohavideocallsdk.call;

import org.webrtc.audio.JavaAudioDeviceModule;

class AudioRecordErrorLogger implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    AudioRecordErrorLogger(RtcSession session) {
    }

    @Override
    public void onWebRtcAudioRecordInitError(String s) {
        String ignored = "onWebRtcAudioRecordInitError: " + s;
    }

    @Override
    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String s) {
        String ignored = "onWebRtcAudioRecordStartError: " + errorCode + ". " + s;
    }

    @Override
    public void onWebRtcAudioRecordError(String s) {
        String ignored = "onWebRtcAudioRecordError: " + s;
    }
}
