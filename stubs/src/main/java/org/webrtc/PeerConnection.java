/*
 * Stand-in for WebRTC's org.webrtc.PeerConnection (native engine, not runnable on this JVM). It does a
 * plain version of the work: offers and answers list each added track as "a=msid:<streamId>
 * <trackId>" under its m-line; a remote description whose msid lines name streams that are not its
 * own fires onAddStream and onAddTrack; a local description gathers one host candidate per m-line;
 * while it sends local audio with both descriptions set, the factory's audio device module records;
 * getStats reports rtp entries whose counters grow with the time since both descriptions were set.
 * No media flows.
 */
package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike WebRTC, which reports signaling, ICE connection, gathering and connection-state changes
 * as descriptions are set and ICE runs, this stub reports only candidates, added streams and
 * tracks, and SDP results. An observer that waits for a CONNECTED state never sees one.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public enum KeyType { RSA, ECDSA }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            List<String> urls = new ArrayList<>();
            urls.add(uri);
            return new Builder(urls);
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public int iceConnectionReceivingTimeout = -1;
        public int iceBackupCandidatePairPingInterval = -1;
        public KeyType keyType = KeyType.ECDSA;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceCandidatePoolSize;
        public boolean pruneTurnPorts;
        public boolean presumeWritableWhenFullyRelayed;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /**
     * One m-line of a description: its kind, direction and "a=msid" pairs.
     */
    private static class MediaSection {
        final String kind;
        String direction = "sendrecv";
        final List<String[]> msids = new ArrayList<>();

        MediaSection(String kind) {
            this.kind = kind;
        }

        boolean sends() {
            return direction.startsWith("send");
        }
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile long connectedAtMs;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpTransceiver transceiver = new RtpTransceiver(track.kind(), track, streamIds.isEmpty() ? PeerConnectionFactory.newId() : streamIds.get(0));
        transceivers.add(transceiver);
        return transceiver.getSender();
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> {
            // Only OfferToReceiveAudio and OfferToReceiveVideo are read. Other keys, such as
            // IceRestart, which WebRTC honours, are ignored here.
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                String kind = pair.getKey().equals("OfferToReceiveAudio") ? MediaStreamTrack.AUDIO_TRACK_KIND
                        : pair.getKey().equals("OfferToReceiveVideo") ? MediaStreamTrack.VIDEO_TRACK_KIND : null;
                if (kind != null && "true".equals(pair.getValue()) && transceiverOf(kind, false) == null) {
                    transceivers.add(new RtpTransceiver(kind, null, null));
                }
            }
            StringBuilder sdp = header();
            for (RtpTransceiver transceiver : transceivers) {
                MediaSection section = new MediaSection(transceiver.kind);
                boolean sends = transceiver.getSender().track() != null;
                section.direction = sends ? "sendrecv" : "recvonly";
                appendSection(sdp, section, sends ? transceiver : null);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> {
            if (remoteDescription == null) {
                sdpObserver.onCreateFailure("No remote offer to answer");
                return;
            }
            StringBuilder sdp = header();
            List<RtpTransceiver> used = new ArrayList<>();
            for (MediaSection remote : parse(remoteDescription.description)) {
                RtpTransceiver transceiver = null;
                for (RtpTransceiver candidate : transceivers) {
                    if (candidate.kind.equals(remote.kind) && candidate.getSender().track() != null && !used.contains(candidate)) {
                        transceiver = candidate;
                        used.add(candidate);
                        break;
                    }
                }
                MediaSection section = new MediaSection(remote.kind);
                boolean receives = remote.sends();
                section.direction = transceiver != null ? (receives ? "sendrecv" : "sendonly") : (receives ? "recvonly" : "inactive");
                appendSection(sdp, section, transceiver);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            localDescription = sdp;
            updateMedia();
            sdpObserver.onSetSuccess();
            List<MediaSection> sections = parse(sdp.description);
            for (int i = 0; i < sections.size(); i++) {
                // Each m-line yields one loopback host candidate at once, whose sdpMid is the
                // section index. WebRTC instead gathers candidates from the device's network
                // interfaces and the configured ICE servers.
                observer.onIceCandidate(new IceCandidate(String.valueOf(i), i,
                        "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (50000 + i) + " typ host"));
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            // Any text is stored without validation, here and in setLocalDescription, so
            // onSetFailure is never called. WebRTC parses the SDP and reports malformed or
            // out-of-state descriptions through onSetFailure.
            remoteDescription = sdp;
            List<String> ownStreams = new ArrayList<>();
            for (RtpTransceiver transceiver : transceivers) ownStreams.add(transceiver.streamId);
            List<MediaStream> newStreams = new ArrayList<>();
            Map<MediaStreamTrack, MediaStream> newTracks = new LinkedHashMap<>();
            for (MediaSection section : parse(sdp.description)) {
                for (String[] msid : section.msids) {
                    if (ownStreams.contains(msid[0])) continue;
                    MediaStream stream = remoteStreams.get(msid[0]);
                    if (stream == null) {
                        stream = new MediaStream(msid[0]);
                        remoteStreams.put(msid[0], stream);
                        newStreams.add(stream);
                    }
                    if (hasTrack(stream, msid[1])) continue;
                    MediaStreamTrack track;
                    if (section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                        AudioTrack audioTrack = new AudioTrack(msid[1]);
                        stream.addTrack(audioTrack);
                        track = audioTrack;
                    } else {
                        VideoTrack videoTrack = new VideoTrack(msid[1]);
                        stream.addTrack(videoTrack);
                        track = videoTrack;
                    }
                    newTracks.put(track, stream);
                }
            }
            updateMedia();
            // Remote tracks reach the observer only through onAddStream and onAddTrack. onTrack,
            // which WebRTC calls under Unified Plan, is never called here.
            for (MediaStream stream : newStreams) observer.onAddStream(stream);
            for (Map.Entry<MediaStreamTrack, MediaStream> entry : newTracks.entrySet()) {
                observer.onAddTrack(new RtpReceiver(entry.getKey()), new MediaStream[]{entry.getValue()});
            }
            sdpObserver.onSetSuccess();
        });
    }

    /**
     * Keeps the candidate once a remote description is set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        // Candidates are only stored. No connectivity checks run, unlike in WebRTC, which pairs
        // them with local candidates.
        if (closed || remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        factory.signalingThread.execute(() -> {
            long nowMs = System.currentTimeMillis();
            // Counters grow from the first time both descriptions were set. For example, 2000 ms
            // gives 8000 audio bytes, or 250000 video bytes and 60 frames. connectedAtMs is never
            // reset. WebRTC counts real packets and also reports transport, candidate-pair and
            // codec entries.
            long elapsedMs = connectedAtMs == 0 ? 0 : nowMs - connectedAtMs;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            SessionDescription remote = remoteDescription;
            if (remote != null && localDescription != null) {
                for (RtpTransceiver transceiver : transceivers) {
                    if (transceiver.getSender().track() != null) {
                        addRtpStats(stats, nowMs, "outbound-rtp", transceiver.kind, elapsedMs);
                    }
                }
                for (MediaSection section : parse(remote.description)) {
                    if (section.sends()) addRtpStats(stats, nowMs, "inbound-rtp", section.kind, elapsedMs);
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(nowMs * 1000, stats));
        });
    }

    public void close() {
        closed = true;
        updateMedia();
    }

    public void dispose() {
        // WebRTC's dispose also frees the native connection, and the object must not be used after
        // that. Here it only closes, so later calls still run.
        close();
    }

    private static void addRtpStats(Map<String, RTCStats> stats, long nowMs, String type, String kind, long elapsedMs) {
        boolean video = kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
        // 1 Mbit/s of video at 30 frames per second, 32 kbit/s of audio.
        BigInteger bytes = BigInteger.valueOf(elapsedMs * (video ? 125 : 4));
        Map<String, Object> members = new HashMap<>();
        members.put("mediaType", kind);
        members.put("kind", kind);
        boolean outbound = type.equals("outbound-rtp");
        members.put(outbound ? "bytesSent" : "bytesReceived", bytes);
        if (video) {
            members.put(outbound ? "framesEncoded" : "framesDecoded", elapsedMs * 30 / 1000);
            members.put("framesPerSecond", elapsedMs > 0 ? 30.0 : 0.0);
        }
        String id = type + "_" + kind + "_" + stats.size();
        stats.put(id, new RTCStats(nowMs * 1000, type, id, members));
    }

    private void updateMedia() {
        boolean connected = !closed && localDescription != null && remoteDescription != null;
        // Media counts as flowing as soon as both descriptions are set, with no ICE or DTLS step,
        // both of which WebRTC needs before any media moves.
        if (connected && connectedAtMs == 0) connectedAtMs = System.currentTimeMillis();
        boolean sendsAudio = connected && transceiverOf(MediaStreamTrack.AUDIO_TRACK_KIND, true) != null;
        if (factory.audioDeviceModule instanceof JavaAudioDeviceModule) {
            ((JavaAudioDeviceModule) factory.audioDeviceModule).setRecording(this, sendsAudio);
        }
    }

    private RtpTransceiver transceiverOf(String kind, boolean withTrack) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(kind) && (!withTrack || transceiver.getSender().track() != null)) return transceiver;
        }
        return null;
    }

    private static boolean hasTrack(MediaStream stream, String trackId) {
        for (AudioTrack track : stream.audioTracks) if (track.id().equals(trackId)) return true;
        for (VideoTrack track : stream.videoTracks) if (track.id().equals(trackId)) return true;
        return false;
    }

    private static StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(Math.abs(PeerConnectionFactory.newId().hashCode()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void appendSection(StringBuilder sdp, MediaSection section, RtpTransceiver sending) {
        boolean audio = section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
        int mid = sdp.toString().split("\r\nm=", -1).length - 1;
        sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : "96").append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(section.direction).append("\r\n");
        if (sending != null) {
            sdp.append("a=msid:").append(sending.streamId).append(' ').append(sending.getSender().track().id()).append("\r\n");
        }
        sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
    }

    private static List<MediaSection> parse(String description) {
        List<MediaSection> sections = new ArrayList<>();
        MediaSection current = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new MediaSection(line.substring(2).split(" ")[0]);
                sections.add(current);
            } else if (current != null && line.startsWith("a=msid:")) {
                String[] ids = line.substring("a=msid:".length()).trim().split(" ");
                if (ids.length == 2) current.msids.add(ids);
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.direction = line.substring(2);
            }
        }
        return sections;
    }
}
