/*
 * Implements WebRTC's audio-playback state callback with empty start and stop handlers; the
 * session argument is unused.
 */
package com.solvevia.mysohavideocallsdk.call;

import org.webrtc.audio.JavaAudioDeviceModule;

class AudioTrackStateLogger implements JavaAudioDeviceModule.AudioTrackStateCallback {
    AudioTrackStateLogger(RtcSession session) {
    }

    @Override
    public void onWebRtcAudioTrackStart() {
    }

    @Override
    public void onWebRtcAudioTrackStop() {
    }
}
