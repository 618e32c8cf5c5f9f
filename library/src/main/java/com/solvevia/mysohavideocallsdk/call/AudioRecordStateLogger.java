/*
 * Implements WebRTC's audio-record state callback with empty start and stop handlers, so those
 * events have no effect; the session argument is unused.
 */
package com.solvevia.mysohavideocallsdk.call;

import org.webrtc.audio.JavaAudioDeviceModule;

class AudioRecordStateLogger implements JavaAudioDeviceModule.AudioRecordStateCallback {
    AudioRecordStateLogger(RtcSession session) {
    }

    @Override
    public void onWebRtcAudioRecordStart() {
    }

    @Override
    public void onWebRtcAudioRecordStop() {
    }
}
