/*
 * Stand-in for WebRTC's org.webrtc.SoftwareVideoDecoderFactory (codecs are native and not rebuilt here).
 */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
