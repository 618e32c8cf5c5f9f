/*
 * Stand-in for WebRTC's org.webrtc.AudioTrack (native engine, not runnable on this JVM).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;

    public AudioTrack(long nativeTrack) {
        this(String.valueOf(nativeTrack));
    }

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
