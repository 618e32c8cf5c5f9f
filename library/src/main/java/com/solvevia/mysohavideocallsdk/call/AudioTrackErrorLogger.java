/*
 * Receives the audio-playback error callbacks of WebRTC's JavaAudioDeviceModule for init, start
 * and runtime failures; each builds a message from the description string, and the start case adds
 * its error code. The session argument is not stored.
 */
package com.solvevia.mysohavideocallsdk.call;

import org.webrtc.audio.JavaAudioDeviceModule;

class AudioTrackErrorLogger implements JavaAudioDeviceModule.AudioTrackErrorCallback {
    AudioTrackErrorLogger(RtcSession session) {
    }

    @Override
    public void onWebRtcAudioTrackInitError(String s) {
        String ignored = "onWebRtcAudioTrackInitError: " + s;
    }

    @Override
    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String s) {
        String ignored = "onWebRtcAudioTrackStartError: " + errorCode + ". " + s;
    }

    @Override
    public void onWebRtcAudioTrackError(String s) {
        String ignored = "onWebRtcAudioTrackError: " + s;
    }
}
