/*
 * Stand-in for WebRTC's org.webrtc.VideoDecoderFactory (codecs are native and not rebuilt here).
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
