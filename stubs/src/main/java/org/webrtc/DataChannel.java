/*
 * Stand-in for WebRTC's org.webrtc.DataChannel: keeps its observer (no data channel is opened here).
 */
package org.webrtc;

public class DataChannel {
    public static class Buffer {
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private Observer observer;

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }
}
