/*
 * Stand-in for WebRTC's org.webrtc.VideoEncoderFactory (codecs are native and not rebuilt here).
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
