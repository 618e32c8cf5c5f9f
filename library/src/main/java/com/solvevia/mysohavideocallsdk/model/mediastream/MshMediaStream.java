/*
 * Subclass of WebRTC MediaStream built from a native stream handle. The added overloads accept
 * only the Msh track subclasses and pass them straight to the parent's add and remove methods;
 * dispose delegates unchanged.
 */
package com.solvevia.mysohavideocallsdk.model.mediastream;

import org.webrtc.MediaStream;

public class MshMediaStream extends MediaStream {
    public MshMediaStream(long nativeStream) {
        super(nativeStream);
    }

    public void addTrack(MshVideoTrack track) {
        super.addTrack(track);
    }

    public void addTrack(MshAudioTrack track) {
        super.addTrack(track);
    }

    public void removeTrack(MshVideoTrack track) {
        super.removeTrack(track);
    }

    public void removeTrack(MshAudioTrack track) {
        super.removeTrack(track);
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
