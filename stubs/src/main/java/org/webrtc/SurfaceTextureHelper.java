/*
 * Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper: the texture a camera draws into.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }
}
