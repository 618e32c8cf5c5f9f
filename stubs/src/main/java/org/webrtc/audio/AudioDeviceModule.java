/*
 * Stand-in for WebRTC's org.webrtc.audio.AudioDeviceModule: the audio devices of a factory.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
