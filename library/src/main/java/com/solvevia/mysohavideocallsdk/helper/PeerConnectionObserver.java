/*
 * Default PeerConnection.Observer: each callback writes one debug line carrying the new state, the
 * candidate SDP, a stream id or a count, and takes no other action, so a subclass keeps these logs
 * for the events it leaves alone.
 */
package com.solvevia.mysohavideocallsdk.helper;

import com.solvevia.mysohavideocallsdk.utils.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Logs each peer connection event under its tag; callers override what they act on.
 */
public class PeerConnectionObserver implements PeerConnection.Observer {
    private final String tag;

    public PeerConnectionObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(tag, "onSignalingChange: " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(tag, "onIceConnectionChange: " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Log.d(tag, "onIceConnectionReceivingChange: " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(tag, "onIceGatheringChange: " + iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // The whole candidate SDP line is logged for each candidate reported.
        Log.d(tag, "onIceCandidate: " + iceCandidate.sdp);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Only the number of removed candidates is logged, not which ones.
        Log.d(tag, "onIceCandidatesRemoved: " + iceCandidates.length);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Only the stream id is logged; its tracks are not inspected.
        Log.d(tag, "onAddStream: " + mediaStream.getId());
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(tag, "onRemoveStream: " + mediaStream.getId());
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // The channel is neither kept nor given an observer here.
        Log.d(tag, "onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(tag, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Logs how many streams the new track belongs to; the receiver itself is unused.
        Log.d(tag, "onAddTrack: " + mediaStreams.length);
    }
}
