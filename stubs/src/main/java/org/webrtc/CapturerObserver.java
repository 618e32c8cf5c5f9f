/*
 * Stand-in for WebRTC's org.webrtc.CapturerObserver: receives a capturer's frames.
 */
package org.webrtc;

public interface CapturerObserver {
}
