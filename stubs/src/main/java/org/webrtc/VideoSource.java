/*
 * Stand-in for WebRTC's org.webrtc.VideoSource: the source that a capturer feeds.
 */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
