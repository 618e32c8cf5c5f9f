/*
 * Stand-in for WebRTC's org.webrtc.EglBase: the shared EGL context of the renderers (no rendering
 * is rebuilt here).
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void releaseSurface() {
    }
}
