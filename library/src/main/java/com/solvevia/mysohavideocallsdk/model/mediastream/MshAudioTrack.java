/*
 * Subclass of WebRTC AudioTrack built from a native track handle; setVolume only delegates to the
 * parent.
 */
package com.solvevia.mysohavideocallsdk.model.mediastream;

import org.webrtc.AudioTrack;

public class MshAudioTrack extends AudioTrack {
    public MshAudioTrack(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void setVolume(double volume) {
        super.setVolume(volume);
    }
}
