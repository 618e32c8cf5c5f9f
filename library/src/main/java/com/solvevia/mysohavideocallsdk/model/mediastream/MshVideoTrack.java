/*
 * Subclass of WebRTC VideoTrack built from a native track handle; adding and removing sinks and
 * dispose all forward straight to the parent.
 */
package com.solvevia.mysohavideocallsdk.model.mediastream;

import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class MshVideoTrack extends VideoTrack {
    public MshVideoTrack(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void addSink(VideoSink sink) {
        super.addSink(sink);
    }

    @Override
    public void removeSink(VideoSink sink) {
        super.removeSink(sink);
    }

    @Override
    public void dispose() {
        super.dispose();
    }
}
