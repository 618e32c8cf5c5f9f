/*
 * Stand-in for WebRTC's org.webrtc.DefaultVideoDecoderFactory (codecs are native and not rebuilt here).
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
