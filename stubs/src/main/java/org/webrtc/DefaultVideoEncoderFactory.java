/*
 * Stand-in for WebRTC's org.webrtc.DefaultVideoEncoderFactory (codecs are native and not rebuilt here).
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
