/*
 * Stand-in for WebRTC's org.webrtc.SoftwareVideoEncoderFactory (codecs are native and not rebuilt here).
 */
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
