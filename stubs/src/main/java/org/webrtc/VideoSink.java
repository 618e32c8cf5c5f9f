/*
 * Stand-in for WebRTC's org.webrtc.VideoSink: where a video track's frames go.
 */
package org.webrtc;

public interface VideoSink {
}
