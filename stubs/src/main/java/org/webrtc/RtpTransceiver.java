/*
 * Stand-in for WebRTC's org.webrtc.RtpTransceiver: one m-line's sender, of one media kind.
 */
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    final String streamId;
    private final RtpSender sender;

    RtpTransceiver(String kind, MediaStreamTrack track, String streamId) {
        this.kind = kind;
        this.streamId = streamId;
        this.sender = new RtpSender(track);
    }

    public RtpSender getSender() {
        return sender;
    }
}
