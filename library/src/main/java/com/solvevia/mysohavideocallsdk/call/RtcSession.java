/*
 * Runs one WebRTC call session: the constructor builds a peer connection factory, local audio
 * (and, when audioOnly is false, camera video with a local renderer) and an audio recorder. A
 * connect call then opens the signaling WebSocket, and join builds ICE and SDP configs, creates
 * the local peer, adds the tracks and creates an offer. Signaling events arrive through the
 * SignalListener methods, are mapped to message codes and handed to a main-looper handler, and
 * static helpers apply candidates, offers and added streams to the local or remote peer. The
 * flags, user lists, peers and reconnect timer are shared across worker threads, WebRTC callback
 * threads and the main thread. Calls must come in order: a successful constructor (permissions
 * granted), then a connect call, then join, then leave or release.
 */
package com.solvevia.mysohavideocallsdk.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solvevia.mysohavideocallsdk.json.JsonArrayReader;
import com.solvevia.mysohavideocallsdk.json.JsonConfig;
import com.solvevia.mysohavideocallsdk.json.JsonValueType;
import com.solvevia.mysohavideocallsdk.json.PeerObserverAdapter;
import com.solvevia.mysohavideocallsdk.manager.RTCAudioStateCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCBuilderCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCConnectionCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCMediaRecordListener;
import com.solvevia.mysohavideocallsdk.manager.RTCMediaStreamsCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCResultCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCSessionUserCallback;
import com.solvevia.mysohavideocallsdk.peer.PeerStream;
import com.solvevia.mysohavideocallsdk.recording.RecordedAudioToFileController;
import com.solvevia.mysohavideocallsdk.signaling.SignalingClient;
import com.solvevia.mysohavideocallsdk.signaling.WebSocketClient;
import com.solvevia.mysohavideocallsdk.signaling.listener.SignalListener;
import com.solvevia.mysohavideocallsdk.signaling.CodeResponse;
import com.solvevia.mysohavideocallsdk.signaling.ResultResponse;
import com.solvevia.mysohavideocallsdk.signaling.TextResponse;
import com.solvevia.mysohavideocallsdk.utils.DisplayUtils;
import com.solvevia.mysohavideocallsdk.utils.UrlBuilder;
import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class RtcSession implements SignalListener {
    /**
     * Random UUID generated per instance; used as the id of the local video track so each
     * session's track id differs.
     */
    private final String videoTrackId;
    /**
     * Random UUID per instance used as the id of the local audio track created in initialize.
     */
    private final String audioTrackId;
    /**
     * Random UUID string set in the constructor; it is put into the signaling URL and compared
     * with the join result message to recognise this client's own join.
     */
    String localUserId;
    SignalingClient signalClient;
    String offerRequestId;
    /**
     * Listener fields below are plain setters with no null default; every notification path checks
     * them for null before calling, so they may be set at any time.
     */
    RTCSessionUserCallback sessionUserCallback;
    RTCConnectionCallback connectionCallback;
    RTCMediaStreamsCallback mediaStreamsCallback;
    Context context;
    /**
     * Handler on the main looper; WebRTC and socket callbacks post to it so listener calls and
     * view work run on the UI thread.
     */
    Handler mainHandler;
    EglBase eglBase;
    String pendingId;
    SessionDescription pendingDescription;
    /**
     * Holds PeerStream entries, one per remote stream; looked up by user, alias (stream id) or
     * label (audio track id), and indexes into it are passed to runnables posted to the main
     * thread.
     */
    ArrayList<PeerStream> streamUsers;
    ArrayList cachedUsers;
    /**
     * Holds RTCViewRenderer instances looked up by user id; removeUser drops the first one
     * matching a user.
     */
    ArrayList<RTCViewRenderer> renderers;
    /**
     * Last speakerphone state applied by setSpeakerphone; lets that method skip calls that would
     * not change anything.
     */
    private boolean speakerOn;
    /**
     * Read by setLocalAudioEnabled and restartSession and cleared in onSocketDisconnect.
     */
    boolean connected = false;
    String roomId;

    /**
     * Set when the socket drops; afterwards onOpen rejoins the room, onJoin restarts the session
     * instead of reporting success, and failures and closures are reported as reconnect events.
     */
    boolean wasDisconnected;
    /**
     * Upper bound checked by ReconnectHandler; setReconnectTimeout stores seconds times 1000 here,
     * so 23000 matches a 23 second default.
     */
    private int reconnectTimeoutMs = 23000;
    /**
     * True only when both permissions were granted and initialize ran to its end; exposed through
     * isInitialized.
     */
    private boolean initialized;
    /**
     * Empty until the first connect; connectWorker builds it only while empty, so reconnects reuse
     * the address chosen by the first connect call.
     */
    private String wsUrl;

    private VideoConfig captureFormat;
    /**
     * Single-thread executor shared with the recorder, created before initialize runs because the
     * recorder is handed it there.
     */
    private ExecutorService executor;
    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;
    private WebSocketClient wsClient;
    /**
     * Not assigned in this class; ReconnectHandler below reads the session's reconnect fields
     * through the outer instance.
     */
    ReconnectHandler reconnectHandler;
    private RTCViewRenderer localRenderer;
    private PeerConnectionFactory peerFactory;
    private VideoTrack videoTrack;
    private VideoCapturer videoCapturer;
    /**
     * Outgoing peer that carries the local tracks and creates the offer; candidates with target 0
     * are applied here.
     */
    PeerConnection localPeer;
    /**
     * Incoming peer created lazily by ensureRemotePeer; offers and candidates with a non-zero
     * target are applied here.
     */
    PeerConnection remotePeer;
    /**
     * Built in joinRoom; handleOffer reuses it for createAnswer, so an offer handled before join
     * passes null constraints.
     */
    private MediaConstraints offerConstraints;
    private ConnectivityManager connectivityManager;
    /**
     * Non-null while reconnect attempts are scheduled; onSocketDisconnect starts one only when
     * this is null, and onOpen and cancelReconnectTimer clear it.
     */
    Timer reconnectTimer;
    /**
     * Set on socket disconnect and cleared on open; ReconnectHandler only reconnects while it is
     * true.
     */
    private boolean shouldReconnect;
    private AudioTrack audioTrack;
    private boolean audioOnly;
    private RecordedAudioToFileController recorder;
    private AudioDeviceModule audioDeviceModule;
    private RTCBuilderCallback builderCallback;
    private boolean useDefaultCodecs;
    /**
     * Set only by onJoin when the server echoes the local user id, and cleared on disconnect or
     * close; guards join, leave and the timeout setters.
     */
    private boolean joined;
    private VideoSource videoSource;
    private JsonConfig iceConfig;
    private JsonConfig sdpConfig;
    private boolean hardwareCodecs = true;
    /**
     * Set by startRecording; the recorder getters and pause/resume return 0 or do nothing until
     * then.
     */
    private boolean recording;
    int connectTimeoutMs = 1000;
    /**
     * Reset to 0 by onOpen and cancelReconnectTimer; compared against reconnectTimeoutMs in
     * ReconnectHandler.
     */
    int reconnectAttempts;
    /**
     * Display name given to the local renderer; joinRoom replaces it with the user argument so a
     * rejoin after reconnect reuses it.
     */
    String userName = "You";
    String apiKey;

    /**
     * Both track ids and the local user id are random per instance, and the executor must exist
     * before initialize because the recorder is built with it.
     */
    public RtcSession(Context context, boolean audioOnly, boolean forceUseDefaultCodecs, boolean videoCodecHwAcceleration, boolean hardwareCodecs, RTCBuilderCallback callback, String apiKey) {
        this.hardwareCodecs = hardwareCodecs;
        this.videoTrackId = UUID.randomUUID().toString();
        this.audioTrackId = UUID.randomUUID().toString();
        this.executor = Executors.newSingleThreadExecutor();
        this.wsUrl = "";
        this.localUserId = String.valueOf(UUID.randomUUID());
        this.initialize(context, audioOnly, forceUseDefaultCodecs, videoCodecHwAcceleration, hardwareCodecs, callback, apiKey);
    }

    /**
     * Camera and microphone permissions are both required: without them no factory, tracks or
     * handler are built, onException(1) fires and initialized stays false, so later calls that use
     * mainHandler or peerFactory would fail.
     */
    private void initialize(Context context, boolean audioOnly, boolean forceUseDefaultCodecs, boolean videoCodecHwAcceleration, boolean hardwareCodecs, RTCBuilderCallback callback, String apiKey) {
        this.context = context;
        this.audioOnly = audioOnly;
        this.useDefaultCodecs = forceUseDefaultCodecs;
        this.builderCallback = callback;
        this.apiKey = apiKey;

        // Both checks must pass; granting only one of CAMERA or RECORD_AUDIO takes the else
        // branch.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            this.mainHandler = new SignalingHandler(this, Looper.getMainLooper());
            this.captureFormat = new VideoConfig();
            this.streamUsers = new ArrayList();
            this.cachedUsers = new ArrayList();
            this.renderers = new ArrayList();
            this.eglBase = EglBase.create();
            // Internal tracer enabled; PeerConnectionFactory.initialize must run before any
            // factory is built.
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(this.context).setEnableInternalTracer(true).createInitializationOptions();

            // A failure here reports code 2 to the builder callback but initialization continues
            // with the factory build below.
            try {
                PeerConnectionFactory.initialize(initializationOptions);
            } catch (Exception exec) {
                if (this.builderCallback != null)
                    builderCallback.onException(2);
            }

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // Reads the field, not the parameter of the same name; the constructor copies the
            // caller's flag into the field just before this call.
            if (this.hardwareCodecs) {
                // Hardware encoder factory sharing the EGL context, with Intel VP8 enabled and
                // H.264 high profile disabled (the two boolean arguments).
                this.encoderFactory = new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), true, false);
                this.decoderFactory = new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext());
            } else {
                this.encoderFactory = new SoftwareVideoEncoderFactory();
                this.decoderFactory = new SoftwareVideoDecoderFactory();
            }

            // Adapter objects receive this session so audio record and playback errors and state
            // changes can be reported from the audio device module.
            JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new AudioRecordErrorLogger(this);
            JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new AudioTrackErrorLogger(this);
            JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback = new AudioRecordStateLogger(this);
            JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback = new AudioTrackStateLogger(this);
            // The recorder is registered as the samples-ready callback below, so it sees captured
            // microphone samples; it needs mainHandler, which is why the handler is created first.
            this.recorder = new RecordedAudioToFileController(this.executor, this.mainHandler);
            this.audioDeviceModule = JavaAudioDeviceModule.builder(this.context).setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .setSamplesReadyCallback(this.recorder)
                    .setAudioRecordErrorCallback(audioRecordErrorCallback)
                    .setAudioTrackErrorCallback(audioTrackErrorCallback)
                    .setAudioRecordStateCallback(audioRecordStateCallback)
                    .setAudioTrackStateCallback(audioTrackStateCallback)
                    .createAudioDeviceModule();

            // Both branches build the same factory; only the builder call order differs.
            if (this.useDefaultCodecs)
                this.peerFactory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(this.encoderFactory)
                        .setVideoDecoderFactory(this.decoderFactory).setAudioDeviceModule(this.audioDeviceModule).createPeerConnectionFactory();
            else {
                this.peerFactory = PeerConnectionFactory.builder().setOptions(options).setAudioDeviceModule(this.audioDeviceModule).setVideoEncoderFactory(this.encoderFactory).setVideoDecoderFactory(this.decoderFactory).createPeerConnectionFactory();

            }

            this.audioDeviceModule.release();
            if (!this.audioOnly) {
                // Prefer a front-facing camera, fall back to any other one.
                Camera1Enumerator enumerator = new Camera1Enumerator(false);
                CameraVideoCapturer capturer = null;
                String[] deviceNames = enumerator.getDeviceNames();
                // position first holds the device count for the front-camera loop and is then
                // reused as the index of the fallback loop, with i taking over as the count.
                int position = deviceNames.length;

                String deviceName;
                int i;
                // First pass: take the first front-facing camera whose capturer can be created; a
                // device that fails to open is skipped.
                for (i = 0; i < position; ++i) {
                    deviceName = deviceNames[i];
                    if (enumerator.isFrontFacing(deviceName)) {
                        capturer = enumerator.createCapturer(deviceName, null);
                        if (capturer != null) {
                            break;
                        }
                    }
                }

                // Second pass runs only when no front camera could be opened and tries the
                // non-front devices in order; if none opens, capturer stays null.
                if (capturer == null) {
                    i = deviceNames.length;

                    for (position = 0; position < i; ++position) {
                        deviceName = deviceNames[position];
                        if (!enumerator.isFrontFacing(deviceName)) {
                            capturer = enumerator.createCapturer(deviceName, null);
                            if (capturer != null) {
                                break;
                            }
                        }
                    }
                }

                this.videoCapturer = capturer;
                MediaConstraints videoMediaConstraints = new MediaConstraints();
                // Source and capture thread are set up only when a camera was found; with none,
                // videoSource stays null and the track below is created from it anyway.
                if (this.videoCapturer != null) {
                    // Capture frames are delivered on a SurfaceTextureHelper thread sharing the
                    // session EGL context so the renderer can draw them.
                    SurfaceTextureHelper helper = SurfaceTextureHelper.create("CaptureThread", this.eglBase.getEglBaseContext());
                    this.videoSource = this.peerFactory.createVideoSource(this.videoCapturer.isScreencast());
                    this.videoCapturer.initialize(helper, this.context, this.videoSource.getCapturerObserver());
                }

                this.videoTrack = this.peerFactory.createVideoTrack(this.videoTrackId, this.videoSource);
                if (this.videoCapturer != null) {
                    // Capture starts at the width, height and frame rate held by captureFormat.
                    this.videoCapturer.startCapture(this.captureFormat.getWidth(), this.captureFormat.getHeight(), this.captureFormat.getFrameRate());
                }

                this.localRenderer = new RTCViewRenderer(this.context, this.localUserId, this.userName);
                this.localRenderer.init(this.eglBase.getEglBaseContext(), null);
                this.localRenderer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Mirrored because a front camera is preferred, so the local preview looks like a
                // mirror image.
                this.localRenderer.setMirror(true);
                this.localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                // The local preview is fed straight from the track, before any peer exists.
                this.videoTrack.addSink(this.localRenderer);
                // In the video branch the builder callback receives the local renderer here and
                // then onSuccess(null) again after the audio track is built.
                if (this.builderCallback != null) {
                    this.builderCallback.onSuccess(this.localRenderer);
                }
            }

            // WebRTC software noise suppression, echo cancellation and gain control are switched
            // on globally before the audio source is created.
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
            MediaConstraints audioMediaConstraints = new MediaConstraints();
            AudioSource audioSource = this.peerFactory.createAudioSource(audioMediaConstraints);
            // The audio track is always created, whether or not video is set up, and joinRoom
            // always adds it to the local peer.
            this.audioTrack = this.peerFactory.createAudioTrack(this.audioTrackId, audioSource);
            if (this.builderCallback != null) {
                this.builderCallback.onSuccess(null);
            }

            // Kept for isNetworkAvailable, which ReconnectHandler uses before each reconnect
            // attempt.
            this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            this.initialized = true;
        } else {
            if (this.builderCallback != null) {
                builderCallback.onException(1);
            }

            this.initialized = false;
        }
    }

    /**
     * Each call starts a new HandlerThread, and the socket and signaling client are created on it;
     * the SignalingClient receives this session as its SignalListener so all socket events come
     * back through the override methods below.
     */
    private void connectWorker() {
        HandlerThread thread = new HandlerThread("workerThread");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Only the first call builds the URL; later reconnects reuse whatever wsUrl holds,
        // including one set by connect.
        if (this.wsUrl.equals("")) {
            this.wsUrl = UrlBuilder.buildUrl(this.localUserId, this.apiKey);
        }

        handler.post(() -> {
            // The 23000 ms value is passed directly, so connectTimeoutMs and setConnectTimeout do
            // not reach this client.
            this.wsClient = new WebSocketClient(this.wsUrl, 23000, this.connectionCallback);
            this.signalClient = new SignalingClient(this.wsClient, this);
        });
    }

    /**
     * Same as connectWorker but with a caller-chosen address: a value starting with wss is used as
     * is, anything else (null included) is passed to UrlBuilder as an extra part next to the user
     * id and key.
     */
    private void connect(String url) {
        HandlerThread thread = new HandlerThread("workerThread");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        if (url != null && url.startsWith("wss")) {
            this.wsUrl = url;
        } else {
            this.wsUrl = UrlBuilder.buildUrlWithUser(this.localUserId, this.apiKey, url, this.localUserId);
        }

        // wsClient and signalClient are assigned asynchronously on the worker thread, so right
        // after connectTo returns they may still be null.
        handler.post(() -> {
            this.wsClient = new WebSocketClient(this.wsUrl, 23000, this.connectionCallback);
            this.signalClient = new SignalingClient(this.wsClient, this);
        });
    }

    /**
     * Builds the ICE and SDP configs that createPeerConnection reads, creates the local peer, adds
     * the tracks under one random stream id and starts an offer; JoinRequestObserver carries on
     * with the generated id once the offer is ready.
     */
    private void joinRoom(String room, String user) {
        // String.valueOf turns null into the text "null", so only empty strings fail this check
        // and report code 2.
        if (!String.valueOf(room).isEmpty() && !String.valueOf(user).isEmpty()) {
            // joined becomes true only when the server confirms in onJoin, so a second join after
            // confirmation reports 403.
            if (this.joined) {
                if (this.builderCallback != null) {
                    this.builderCallback.onException(403);
                }
            } else {
                this.roomId = room;
                this.userName = user;
                this.offerConstraints = new MediaConstraints();
                // Ask to receive both audio and video even when only audio is sent; handleOffer
                // reuses these constraints for answers.
                this.offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                this.offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                // A single STUN server entry under the key url, and unified-plan semantics;
                // createPeerConnection turns this into one IceServer without credentials and sets
                // UNIFIED_PLAN.
                this.iceConfig = new JsonConfig();
                ArrayList iceServers = new ArrayList<>();
                HashMap stunServer = new HashMap<>();
                stunServer.put("url", "stun:stun.stunprotocol.org:3478");
                iceServers.add(stunServer);
                this.iceConfig.put("iceServers", iceServers);
                this.iceConfig.put("sdpSemantics", "unified-plan");
                // sdpConfig must be filled before createPeerConnection, which dereferences it
                // without a null check.
                this.sdpConfig = new JsonConfig();
                ArrayList optional = new ArrayList<>();
                HashMap dtlsOption = new HashMap<>();
                dtlsOption.put("DtlsSrtpKeyAgreement", Boolean.TRUE);
                optional.add(dtlsOption);
                HashMap mandatory = new HashMap<>();
                mandatory.put("mandatory", "");
                this.sdpConfig.put("optional", optional);
                this.sdpConfig.put("mandatory", mandatory);
                if (this.localPeer != null) {
                    this.localPeer.close();
                }
                // The peer must exist before tracks are added; the label only tags the observer.
                this.localPeer = this.createPeerConnection("localCreatePeer");
                // One random stream id shared by both tracks so the remote side sees them in a
                // single stream.
                List streamIds = Collections.singletonList(String.valueOf(UUID.randomUUID()));
                if (!this.audioOnly) {
                    this.localPeer.addTrack(this.videoTrack, streamIds);
                }

                this.localPeer.addTrack(this.audioTrack, streamIds);
                int id = DisplayUtils.generateId();
                JoinRequestObserver observer = new JoinRequestObserver(this, "localCreateOffer", id);
                this.localPeer.createOffer(observer, this.offerConstraints);
            }
        } else if (this.builderCallback != null) {
            this.builderCallback.onException(2);
        }

    }

    /**
     * Disposes the local tracks, closes both peers and disconnects signaling; it dereferences
     * signalClient, so a connect must have finished first, and the tracks are nulled so a second
     * call skips them.
     */
    private void releaseResources() {
        VideoTrack localVideoTrack = this.videoTrack;
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            this.videoTrack = null;
        }

        AudioTrack localAudioTrack = this.audioTrack;
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            this.audioTrack = null;
        }

        PeerConnection peer = this.localPeer;
        if (peer != null) {
            peer.close();
            this.localPeer = null;
        }

        // The socket is closed after the local peer and before the remote one.
        if (this.signalClient.isConnected()) {
            this.signalClient.disconnect();
        }

        peer = this.remotePeer;
        if (peer != null) {
            peer.close();
            this.remotePeer = null;
        }

    }

    /**
     * Translates the JSON-like iceConfig into an RTCConfiguration and sdpConfig into
     * MediaConstraints, then creates a peer whose observer forwards added streams, added audio
     * tracks and local ICE candidates back into this session.
     */
    private PeerConnection createPeerConnection(String debugTag) {
        PeerConnectionFactory factory = this.peerFactory;
        JsonConfig config = this.iceConfig;
        JsonArrayReader servers = null;
        if (config != null) {
            servers = config.getArray("iceServers");
        }

        int serverCount;
        // A missing iceConfig or iceServers entry gives zero servers rather than failing.
        if (servers == null) {
            serverCount = 0;
        } else {
            serverCount = servers.size();
        }

        List<PeerConnection.IceServer> iceServers = new ArrayList<>(serverCount);
        for (int index = 0; index < serverCount; ++index) {
            JsonConfig server = servers.getObject(index);
            boolean hasCredentials;
            // Credentials are applied only when both username and credential exist; one alone is
            // ignored.
            if (server.hasKey("username") && server.hasKey("credential")) {
                hasCredentials = true;
            } else {
                hasCredentials = false;
            }

            // A string url key wins over urls; an entry with neither adds no server.
            if (server.hasKey("url")) {
                if (hasCredentials) {
                    iceServers.add(PeerConnection.IceServer.builder(server.getString("url")).setUsername(server.getString("username")).setPassword(server.getString("credential")).createIceServer());
                } else {
                    iceServers.add(PeerConnection.IceServer.builder(server.getString("url")).createIceServer());
                }
            } else if (server.hasKey("urls")) {
                // The ordinal selects by value type: case 3 reads urls as a single string, case 5
                // as an array of strings; any other type adds nothing for that entry.
                switch (server.getType("urls").ordinal()) {
                    case 3:
                        if (hasCredentials) {
                            iceServers.add(PeerConnection.IceServer.builder(server.getString("urls")).setUsername(server.getString("username")).setPassword(server.getString("credential")).createIceServer());
                        } else {
                            iceServers.add(PeerConnection.IceServer.builder(server.getString("urls")).createIceServer());
                        }
                        break;
                    case 5:
                        JsonArrayReader urlArray = server.getArray("urls");
                        List<String> urls = new ArrayList<>();
                        // Example: urls holding two addresses gives one IceServer listing both,
                        // with credentials if present.
                        for (int urlIndex = 0; urlIndex < urlArray.size(); ++urlIndex) {
                            urls.add(urlArray.getString(urlIndex));
                        }

                        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
                        if (hasCredentials) {
                            builder.setUsername(server.getString("username")).setPassword(server.getString("credential"));
                        }

                        iceServers.add(builder.createIceServer());
                        break;
                    default:
                        break;
                }
            }
        }

        // Every optional key below is applied only when present with the expected type; unknown
        // string values leave the WebRTC default in place.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        if (config != null) {
            if (config.hasKey("iceTransportPolicy") && config.getType("iceTransportPolicy") == JsonValueType.String) {
                String transportPolicy = config.getString("iceTransportPolicy");
                if (transportPolicy != null) {
                    switch (transportPolicy) {
                        case "all":
                            configuration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
                            break;
                        case "relay":
                            configuration.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
                            break;
                        case "nohost":
                            configuration.iceTransportsType = PeerConnection.IceTransportsType.NOHOST;
                            break;
                        case "none":
                            configuration.iceTransportsType = PeerConnection.IceTransportsType.NONE;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("bundlePolicy") && config.getType("bundlePolicy") == JsonValueType.String) {
                String bundlePolicy = config.getString("bundlePolicy");
                if (bundlePolicy != null) {
                    switch (bundlePolicy) {
                        case "balanced":
                            configuration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
                            break;
                        case "max-compat":
                            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
                            break;
                        case "max-bundle":
                            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("rtcpMuxPolicy") && config.getType("rtcpMuxPolicy") == JsonValueType.String) {
                String rtcpMuxPolicy = config.getString("rtcpMuxPolicy");
                if (rtcpMuxPolicy != null) {
                    switch (rtcpMuxPolicy) {
                        case "negotiate":
                            configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
                            break;
                        case "require":
                            configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("iceCandidatePoolSize") && config.getType("iceCandidatePoolSize") == JsonValueType.Number) {
                int poolSize = config.getInt("iceCandidatePoolSize");
                // Zero or negative pool sizes are ignored, keeping the default.
                if (poolSize > 0) {
                    configuration.iceCandidatePoolSize = poolSize;
                }
            }

            if (config.hasKey("sdpSemantics") && config.getType("sdpSemantics") == JsonValueType.String) {
                String sdpSemantics = config.getString("sdpSemantics");
                if (sdpSemantics != null) {
                    switch (sdpSemantics) {
                        case "plan-b":
                            configuration.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
                            break;
                        case "unified-plan":
                            configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("tcpCandidatePolicy") && config.getType("tcpCandidatePolicy") == JsonValueType.String) {
                String tcpCandidatePolicy = config.getString("tcpCandidatePolicy");
                if (tcpCandidatePolicy != null) {
                    switch (tcpCandidatePolicy) {
                        case "enabled":
                            configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
                            break;
                        case "disabled":
                            configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("candidateNetworkPolicy") && config.getType("candidateNetworkPolicy") == JsonValueType.String) {
                String networkPolicy = config.getString("candidateNetworkPolicy");
                if (networkPolicy != null) {
                    switch (networkPolicy) {
                        case "all":
                            configuration.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;
                            break;
                        case "low_cost":
                            configuration.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.LOW_COST;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("keyType") && config.getType("keyType") == JsonValueType.String) {
                String keyType = config.getString("keyType");
                if (keyType != null) {
                    switch (keyType) {
                        case "RSA":
                            configuration.keyType = PeerConnection.KeyType.RSA;
                            break;
                        case "ECDSA":
                            configuration.keyType = PeerConnection.KeyType.ECDSA;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("continualGatheringPolicy") && config.getType("continualGatheringPolicy") == JsonValueType.String) {
                String gatheringPolicy = config.getString("continualGatheringPolicy");
                if (gatheringPolicy != null) {
                    switch (gatheringPolicy) {
                        case "gather_once":
                            configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
                            break;
                        case "gather_continually":
                            configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
                            break;
                        default:
                            break;
                    }
                }
            }

            if (config.hasKey("audioJitterBufferMaxPackets") && config.getType("audioJitterBufferMaxPackets") == JsonValueType.Number) {
                int maxPackets = config.getInt("audioJitterBufferMaxPackets");
                // Non-positive values are ignored here, unlike the two timeout keys below which
                // are copied as given.
                if (maxPackets > 0) {
                    configuration.audioJitterBufferMaxPackets = maxPackets;
                }
            }

            if (config.hasKey("iceConnectionReceivingTimeout") && config.getType("iceConnectionReceivingTimeout") == JsonValueType.Number) {
                configuration.iceConnectionReceivingTimeout = config.getInt("iceConnectionReceivingTimeout");
            }

            if (config.hasKey("iceBackupCandidatePairPingInterval") && config.getType("iceBackupCandidatePairPingInterval") == JsonValueType.Number) {
                configuration.iceBackupCandidatePairPingInterval = config.getInt("iceBackupCandidatePairPingInterval");
            }

            if (config.hasKey("audioJitterBufferFastAccelerate") && config.getType("audioJitterBufferFastAccelerate") == JsonValueType.Boolean) {
                configuration.audioJitterBufferFastAccelerate = config.getBoolean("audioJitterBufferFastAccelerate");
            }

            if (config.hasKey("pruneTurnPorts") && config.getType("pruneTurnPorts") == JsonValueType.Boolean) {
                configuration.pruneTurnPorts = config.getBoolean("pruneTurnPorts");
            }

            if (config.hasKey("presumeWritableWhenFullyRelayed") && config.getType("presumeWritableWhenFullyRelayed") == JsonValueType.Boolean) {
                configuration.presumeWritableWhenFullyRelayed = config.getBoolean("presumeWritableWhenFullyRelayed");
            }
        }

        // Dereferenced without a null check, so joinRoom must have set sdpConfig before this runs.
        JsonConfig finalSdpConfig = this.sdpConfig;
        MediaConstraints constraints = new MediaConstraints();
        // A mandatory entry must be a map; each of its keys becomes a mandatory constraint.
        if (finalSdpConfig.hasKey("mandatory") && finalSdpConfig.getType("mandatory") == JsonValueType.Map) {
            this.applyConstraints(finalSdpConfig.getMap("mandatory"), constraints.mandatory);
        }

        if (finalSdpConfig.hasKey("optional") && finalSdpConfig.getType("optional") == JsonValueType.Array) {
            JsonArrayReader optional = finalSdpConfig.getArray("optional");
            int count = optional.size();
            // Only map elements of the optional array are used; each map's keys are added as
            // optional constraints, others are skipped.
            for (int i = 0; i < count; ++i) {
                if (optional.getType(i) == JsonValueType.Map) {
                    this.applyConstraints(optional.getObject(i), constraints.optional);
                }
            }
        }

        // The observer label passed in lets the adapter tell the local and remote peers apart.
        return factory.createPeerConnection(configuration, constraints, new PeerObserverAdapter(debugTag) {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
                super.onSignalingChange(newState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                super.onIceConnectionChange(newState);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                super.onIceConnectionReceivingChange(receiving);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
                super.onIceCandidatesRemoved(candidates);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                super.onIceGatheringChange(newState);
            }

            @Override
            public void onAddStream(MediaStream stream) {
                super.onAddStream(stream);
                // Matches the new stream to a known PeerStream by stream id and attaches it on the
                // main thread.
                RtcSession.onStreamAdded(RtcSession.this, stream);
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
                super.onRemoveStream(stream);
            }

            @Override
            public void onDataChannel(DataChannel dc) {
                super.onDataChannel(dc);
                // The observer ignores every data channel event; channels are accepted but unused.
                dc.registerObserver(new DataChannel.Observer() {
                    public void onBufferedAmountChange(long previousAmount) {
                    }

                    public void onStateChange() {
                    }

                    public void onMessage(DataChannel.Buffer buffer) {
                    }
                });
            }

            public void onRenegotiationNeeded() {
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                super.onAddTrack(receiver, mediaStreams);
                // For each audio track received, the track id is matched against the PeerStream
                // labels and a notification is posted to the main thread.
                for (MediaStream stream : mediaStreams) {
                    for (int trackIndex = 0; trackIndex < stream.audioTracks.size(); ++trackIndex) {
                        RtcSession.onAudioTrackAdded(RtcSession.this, stream.audioTracks.get(trackIndex).id(), stream.audioTracks);
                    }
                }

            }

            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);
                // Each gathered candidate is sent on its own new thread so the WebRTC callback
                // thread is not blocked by signaling.
                Thread thread = new Thread(new IceCandidateSender(RtcSession.this, iceCandidate));
                thread.start();
            }

            public void onTrack(RtpTransceiver transceiver) {
            }
        });
    }

    /**
     * Copies every entry of the map into KeyValuePairs, turning booleans (ordinal 1), numbers (2)
     * and strings (3) into text; a value of any other type is still added, with a null value.
     */
    private void applyConstraints(JsonConfig constraints, List mediaList) {
        for (Object item : constraints.asMap().entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            String value = null;
            if (constraints.hasKey(key)) {
                switch (constraints.getType(key).ordinal()) {
                    case 1:
                        value = String.valueOf(constraints.getBoolean(key));
                        break;
                    case 2:
                        value = String.valueOf(constraints.getNumber(key));
                        break;
                    case 3:
                        value = constraints.getString(key);
                        break;
                    default:
                        break;
                }
            }

            mediaList.add(new MediaConstraints.KeyValuePair(key, value));
        }

    }

    /**
     * Requires connected; otherwise 403 is reported and false returned. Otherwise it enables or
     * disables the first transceiver whose sender track is audio and returns true; if none is
     * audio, 404 is reported once, at the last transceiver, and false is returned.
     */
    private boolean setLocalAudioEnabled(boolean enabled, RTCAudioStateCallback callback) {
        if (connected) {
            for (int i = 0; i < localPeer.getTransceivers().size(); ++i) {
                // getTransceivers is called again on each access, so the list is re-read for every
                // check.
                if (localPeer.getTransceivers().get(i).getSender().track() != null && localPeer.getTransceivers().get(i).getSender().track().kind().equals("audio")) {
                    localPeer.getTransceivers().get(i).getSender().track().setEnabled(enabled);
                    if (callback != null)
                        callback.onSetLocalStateDone();

                    return true;
                } else if (i == localPeer.getTransceivers().size() - 1) {
                    if (callback != null)
                        callback.onSetLocalStateError(404);
                }
            }
        } else {
            if (callback != null)
                callback.onSetLocalStateError(403);

            return false;
        }

        return false;
    }

    /**
     * Reports the enabled flag of the first audio sender track; false when there is no local peer
     * or no audio sender.
     */
    private boolean isLocalAudioEnabled() {
        boolean isEnabled = false;
        if (localPeer != null) {
            for (int i = 0; i < localPeer.getTransceivers().size(); ++i) {
                if (localPeer.getTransceivers().get(i).getSender().track() != null && localPeer.getTransceivers().get(i).getSender().track().kind().equals("audio")) {
                    isEnabled = localPeer.getTransceivers().get(i).getSender().track().enabled();
                    break;
                }
            }
        }

        return isEnabled;
    }

    /**
     * The parameter is compared with each PeerStream's user, not its mid; the first match has its
     * mid cleared, keeping the entry, while the first renderer for that user is removed outright.
     */
    static void removeUser(RtcSession rtcSession, String userId) {
        int i;
        for (i = 0; i < rtcSession.streamUsers.size(); ++i) {
            if (userId.equals(rtcSession.streamUsers.get(i).getUser())) {
                rtcSession.streamUsers.get(i).setMid("");
                break;
            }
        }

        for (i = 0; i < rtcSession.renderers.size(); ++i) {
            if (userId.equals(rtcSession.renderers.get(i).getIdUser())) {
                // Removing inside the loop is safe only because of the break right after it.
                rtcSession.renderers.remove(i);
                break;
            }
        }

    }

    /**
     * Chooses the peer by the target field: 0 (also the value when target is absent) means the
     * local peer, anything else the remote peer; a candidate for a peer that does not exist yet is
     * dropped.
     */
    static void addIceCandidate(RtcSession rtcSession, JSONObject params) {
        if (rtcSession != null) {
            try {
                if (params.optInt("target") == 0) {
                    if (rtcSession.localPeer == null) {
                        return;
                    }

                    PeerConnection peer = rtcSession.localPeer;
                    // A missing candidate object makes optJSONObject return null, and the
                    // resulting exception is swallowed by the catch below, dropping the candidate.
                    IceCandidate candidate = new IceCandidate(params.optJSONObject("candidate").optString("sdpMid"), params.optJSONObject("candidate").optInt("sdpMLineIndex"), params.optJSONObject("candidate").optString("candidate"));
                    peer.addIceCandidate(candidate);
                } else {
                    if (rtcSession.remotePeer == null) {
                        return;
                    }

                    PeerConnection peer = rtcSession.remotePeer;
                    IceCandidate candidate = new IceCandidate(params.optJSONObject("candidate").optString("sdpMid"), params.optJSONObject("candidate").optInt("sdpMLineIndex"), params.optJSONObject("candidate").optString("candidate"));
                    peer.addIceCandidate(candidate);
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Creates the remote peer once; later calls keep the existing one, so it survives repeated
     * offers.
     */
    static void ensureRemotePeer(RtcSession rtcSession, JSONObject params) {
        if (rtcSession.remotePeer == null) {
            rtcSession.remotePeer = rtcSession.createPeerConnection("remoteCreatePeer");
        }

    }

    /**
     * Does nothing until ensureRemotePeer has run; with params it sets the offer as remote
     * description, and in both cases immediately requests an answer that AnswerCreateObserver
     * handles.
     */
    static void handleOffer(RtcSession rtcSession, JSONObject params) {
        if (rtcSession.remotePeer != null) {
            if (params != null) {
                JsonConfig dsc = new JsonConfig();
                dsc.put("type", params.optString("type"));
                dsc.put("sdp", params.optString("sdp"));
                // fromCanonicalForm parses the type text such as offer or answer.
                SessionDescription.Type sdpType = SessionDescription.Type.fromCanonicalForm(dsc.getString("type"));
                String sdp = dsc.getString("sdp");
                SessionDescription remoteDescription = new SessionDescription(sdpType, sdp);
                rtcSession.remotePeer.setRemoteDescription(new SetDescriptionObserver(rtcSession, "remoteSetRemoteSdp"), remoteDescription);
            }

            // createAnswer is queued right after setRemoteDescription; the peer connection
            // processes the operations in order.
            rtcSession.remotePeer.createAnswer(new AnswerCreateObserver(rtcSession, "remoteCreateAnswer"), rtcSession.offerConstraints);
        }
    }

    /**
     * Only the first PeerStream whose alias equals the stream id gets the stream, and its index is
     * posted to the main thread for rendering; a stream with no matching alias is ignored.
     */
    static void onStreamAdded(RtcSession rtcSession, MediaStream stream) {
        int i = 0;

        for (int count = rtcSession.streamUsers.size(); i < count; ++i) {
            if (rtcSession.streamUsers.get(i).getAlias() != null && rtcSession.streamUsers.get(i).getAlias().equals(stream.getId())) {
                rtcSession.streamUsers.get(i).setStream(stream);
                rtcSession.mainHandler.post(new RemoteVideoAttacher(rtcSession, i));
                break;
            }
        }

    }

    /**
     * Looks for the PeerStream whose label equals the given track id and
     * posts an AudioReceivedNotifier for it; only the first match is used.
     */
    static void onAudioTrackAdded(RtcSession rtcSession, String trackId, List audioTracks) {
        int i = 0;

        for (int count = rtcSession.streamUsers.size(); i < count; ++i) {
            if (rtcSession.streamUsers.get(i).getLabel() != null && rtcSession.streamUsers.get(i).getLabel().equals(trackId)) {
                rtcSession.mainHandler.post(new AudioReceivedNotifier(rtcSession, i));
                return;
            }
        }

    }

    /**
     * Sends the description on a new thread so the caller, typically a WebRTC observer, is not
     * blocked by the socket.
     */
    static void processSessionDescription(RtcSession rtcSession, SessionDescription description) {
        if (rtcSession != null) {
            Thread answerSender = new Thread(new AnswerSender(rtcSession, description));
            answerSender.start();
        }

    }

    /**
     * True only when the connectivity manager exists and reports an active, connected network.
     */
    static boolean isNetworkAvailable(RtcSession rtcSession) {
        NetworkInfo activeNetwork = null;
        if (rtcSession.connectivityManager != null) {
            activeNetwork = rtcSession.connectivityManager.getActiveNetworkInfo();
        }

        boolean available;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            available = true;
        } else {
            available = false;
        }

        return available;
    }

    /**
     * Stops pending reconnect attempts and resets the counter so a later disconnect starts
     * counting from 0.
     */
    static void cancelReconnectTimer(RtcSession rtcSession) {
        Timer timer = rtcSession.reconnectTimer;
        if (timer != null)
            timer.cancel();

        rtcSession.reconnectTimer = null;
        rtcSession.reconnectAttempts = 0;
    }

    public void setSessionUserCallback(RTCSessionUserCallback listener) {
        this.sessionUserCallback = listener;
    }

    public void setConnectionCallback(RTCConnectionCallback listener) {
        this.connectionCallback = listener;
    }

    public void setMediaStreamsCallback(RTCMediaStreamsCallback listener) {
        this.mediaStreamsCallback = listener;
    }

    /**
     * A failed stopCapture due to interruption returns early, but the finally block still disposes
     * the capturer.
     */
    void stopCapture() {
        if (this.videoCapturer != null) {
            try {
                this.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                return;
            } finally {
                this.videoCapturer.dispose();
            }
        }
    }

    public String getRoomId() {
        return this.roomId;
    }

    /**
     * Starts a new offer on a separate thread only when the session is not connected and a local
     * peer exists; returns whether it did.
     */
    public boolean restartSession() {
        boolean isRestarted = false;
        if (!this.connected && this.localPeer != null) {
            OfferThread offerThread = new OfferThread(this);
            offerThread.start();
            isRestarted = true;
        }

        return isRestarted;
    }

    /**
     * Only a confirmed join can leave; otherwise code 403 is reported and nothing is released.
     */
    public void leave() {
        if (this.joined) {
            this.stopCapture();
            this.eglBase.releaseSurface();
            // Tracks, peers and the socket go after the capturer is stopped; the recorder is
            // stopped last and dropped so recording calls become no-ops.
            this.releaseResources();
            if (this.recorder != null) {
                this.recorder.stop();
                this.recorder = null;
            }
        } else if (this.builderCallback != null) {
            this.builderCallback.onException(403);
        }

    }

    @Override
    public void onOpen() {
        // An open socket ends the reconnect phase, so ReconnectHandler will report failure instead
        // of reconnecting.
        this.shouldReconnect = false;
        // After a drop, opening the socket rejoins the same room and name, then clears the
        // reconnect timer and counter as cancelReconnectTimer does.
        if (this.wasDisconnected) {
            this.joinRoom(this.roomId, this.userName);
            Timer timer = this.reconnectTimer;
            if (timer != null) {
                timer.cancel();
            }

            this.reconnectTimer = null;
            this.reconnectAttempts = 0;
        } else {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    if (RtcSession.this.connectionCallback != null)
                        RtcSession.this.connectionCallback.onConnectionSuccess();
                }
            });
        }
    }

    @Override
    public void onFailure(final Throwable throwable, Response response) {
        // Failures while reconnecting report onReconnectFail; the first connection reports
        // onConnectionFail with the throwable's message.
        if (this.wasDisconnected) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    if (RtcSession.this.connectionCallback != null) {
                        RtcSession.this.connectionCallback.onReconnectFail();
                    }
                }
            });
        } else {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    if (RtcSession.this.connectionCallback != null) {
                        RtcSession.this.connectionCallback.onConnectionFail(throwable.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onError(final CodeResponse errorResponse) {
        // Server error codes and details are forwarded unchanged on the main thread.
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (RtcSession.this.connectionCallback != null)
                    RtcSession.this.connectionCallback.onConnectionError(errorResponse.getCode(), errorResponse.getDetail());
            }
        });
    }

    @Override
    public void onJoin(ResultResponse resultResponse) {
        // A join result carrying the local user id confirms this client's join; one carrying
        // offerRequestId carries an SDP answer for the local peer.
        if (resultResponse.getMessage() != null && resultResponse.getMessage().equals(this.localUserId)) {
            this.joined = true;
            // A first join reports success, turns the speakerphone off and starts the recorder; a
            // rejoin after a drop instead restarts the session with a new offer.
            if (!this.wasDisconnected) {
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        if (RtcSession.this.connectionCallback != null) {
                            RtcSession.this.connectionCallback.onJoinSuccess();
                        }
                    }
                });
                AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                // The speakerOn field is not updated here, so setSpeakerphone may still believe
                // the last state it applied.
                audioManager.setSpeakerphoneOn(false);
                if (this.recorder != null)
                    this.recorder.start();

            } else {
                this.restartSession();
            }
        } else if (resultResponse.getMessage() != null && resultResponse.getMessage().equals(this.offerRequestId)) {
            JSONObject answer = resultResponse.getJson();
            if (answer != null) {
                JsonConfig sdpDescription = new JsonConfig();
                sdpDescription.put("type", answer.optString("type"));
                sdpDescription.put("sdp", answer.optString("sdp"));
                SessionDescription.Type sdpType = SessionDescription.Type.fromCanonicalForm(sdpDescription.getString("type"));
                String sdpMessage = sdpDescription.getString("sdp");
                SessionDescription desc = new SessionDescription(sdpType, sdpMessage);
                // The answer completes the local peer's offer exchange; ReconnectObserver handles
                // the result.
                this.localPeer.setRemoteDescription(new ReconnectObserver(this, "localSetRemote"), desc);
            }

        }
    }

    @Override
    public void onMessage2(@NonNull TextResponse textResponse) {
        // A switch on hashCode followed by equals, the usual form of a string switch; any text not
        // listed leaves messageType at -1 and nothing is sent.
        String text = textResponse.getText();
        int messageType = -1;
        switch (text.hashCode()) {
            case -1195934508:
                if (text.equals("stream-add")) {
                    messageType = 6;
                }
                break;
            case -1060006900:
                if (text.equals("trickle")) {
                    messageType = 1;
                }
                break;
            case -337366842:
                if (text.equals("peer-disconnected")) {
                    messageType = 4;
                }
                break;
            case 105650780:
                if (text.equals("offer")) {
                    messageType = 3;
                }
                break;
            case 1013564044:
                if (text.equals("peer-leave")) {
                    messageType = 5;
                }
                break;
            case 2110855861:
                if (text.equals("peer-join")) {
                    messageType = 0;
                }
                break;
            case 2110909993:
                if (text.equals("peer-list")) {
                    messageType = 2;
                }
        }

        // Each signaling type is forwarded to the main-looper handler under its own what code:
        // peer-join 1, trickle 8, peer-list 6, offer 7, peer-disconnected 5, peer-leave 4,
        // stream-add 2.
        switch (messageType) {
            case 0:
                this.mainHandler.obtainMessage(1, textResponse.getJson()).sendToTarget();
                break;
            case 1:
                this.mainHandler.obtainMessage(8, textResponse.getJson()).sendToTarget();
                break;
            case 2:
                this.mainHandler.obtainMessage(6, textResponse.getJson()).sendToTarget();
                break;
            case 3:
                this.mainHandler.obtainMessage(7, textResponse.getJson()).sendToTarget();
                break;
            case 4:
                this.mainHandler.obtainMessage(5, textResponse.getJson()).sendToTarget();
                break;
            case 5:
                this.mainHandler.obtainMessage(4, textResponse.getJson()).sendToTarget();
                break;
            case 6:
                this.mainHandler.obtainMessage(2, textResponse.getJson()).sendToTarget();
        }

    }

    @Override
    public void onSocketDisconnect(Throwable throwable, Response response) {
        // A drop clears connected and joined, so join can be called again and audio toggling
        // reports 403 until the session is back.
        this.connected = false;
        this.joined = false;
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (RtcSession.this.connectionCallback != null)
                    RtcSession.this.connectionCallback.onDisconnected();
            }
        });
        this.wasDisconnected = true;
        this.shouldReconnect = true;
        // Only one reconnect timer runs at a time; a repeat disconnect while one is pending does
        // not start another.
        if (this.reconnectTimer == null) {
            this.mainHandler.post(new TimerStarter(this));
        }

    }

    @Override
    public void onClosed() {
        this.joined = false;
        // Closures during reconnection stay silent; ReconnectHandler reports the final closure
        // itself.
        if (!this.wasDisconnected) {
            this.mainHandler.post(new Runnable() {
                public void run() {
                    if (RtcSession.this.connectionCallback != null)
                        RtcSession.this.connectionCallback.onConnectionClosed();
                }
            });
        }

    }

    /**
     * Changes the speakerphone only when the request differs from speakerOn: false then true turns
     * it on, true then false turns it off, and matching values do nothing.
     */
    public void setSpeakerphone(boolean isEnabled) {
        if (!this.speakerOn || !isEnabled) {
            if (this.speakerOn || isEnabled) {
                AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                if (!this.speakerOn) {
                    audioManager.setSpeakerphoneOn(true);
                    this.speakerOn = true;
                } else {
                    audioManager.setSpeakerphoneOn(false);
                    this.speakerOn = false;
                }
            }
        }
    }

    public void join(String room, String user) {
        this.joinRoom(room, user);
    }

    public void setUserAudioEnabled(String userId, boolean enabled, RTCAudioStateCallback callback) {
        // The local renderer's id selects the local path; any other id is looked up among the
        // remote streams.
        if (this.localRenderer != null && userId.equals(this.localRenderer.getIdUser())) {
            this.setLocalAudioEnabled(enabled, callback);
        } else {
            // Scans the stream list for the user; an empty list reports nothing at all.
            for (int i = 0; i < this.streamUsers.size(); ++i) {
                if (userId.equals(this.streamUsers.get(i).getUser())) {
                    // Look up the first stream of this user to see whether it carries audio.
                    boolean hasAudioTrack = false;
                    int streamIndex;
                    for (streamIndex = 0; streamIndex < this.streamUsers.size(); ++streamIndex) {
                        if (userId.equals(this.streamUsers.get(streamIndex).getUser()) && this.streamUsers.get(streamIndex).getStream() != null) {
                            if (this.streamUsers.get(streamIndex).getStream().audioTracks.size() > 0) {
                                hasAudioTrack = true;
                            }
                            break;
                        }
                    }

                    // Only a stream that already has at least one audio track is toggled, and only
                    // its first audio track.
                    if (hasAudioTrack) {
                        this.streamUsers.get(streamIndex).getStream().audioTracks.get(0).setEnabled(enabled);
                        if (callback != null)
                            callback.onSetUserStateDone();
                        return;
                    }
                } else if (i == this.streamUsers.size() - 1 && callback != null) {
                    callback.onSetUserStateError(404);
                }
            }
        }

    }

    /**
     * Unlike leave this runs whether or not the room was joined, releases resources before
     * stopping capture, and leaves the recorder running; success is reported unconditionally.
     */
    public void release(RTCResultCallback resultCallback) {
        this.releaseResources();
        this.stopCapture();
        this.eglBase.releaseSurface();
        if (resultCallback != null) {
            resultCallback.onSuccess();
        }

    }

    /**
     * Takes effect only after a connect has created the socket client and before the join is
     * confirmed; 30 seconds gives 30000 ms, and very large values overflow int.
     */
    public void setReconnectTimeout(int seconds) {
        if (this.wsClient != null && !this.joined) {
            this.reconnectTimeoutMs = seconds * 1000;
        }

    }

    /**
     * Same guard as setReconnectTimeout; the value is stored in connectTimeoutMs.
     */
    public void setConnectTimeout(int seconds) {
        if (this.wsClient != null && !this.joined) {
            this.connectTimeoutMs = seconds * 1000;
        }

    }

    public void connectDefault() {
        this.connectWorker();
    }

    public void connectTo(String url) {
        this.connect(url);
    }

    public boolean isAudioEnabled() {
        return this.isLocalAudioEnabled();
    }

    public void setLocalAudio(boolean isEnabled, RTCAudioStateCallback callback) {
        this.setLocalAudioEnabled(isEnabled, callback);
    }

    /**
     * Marks recording as active even when no recorder exists; the file name, folder and listener
     * are handed to the recorder, which onJoin started on the first join.
     */
    public void startRecording(String fileName, String folder, RTCMediaRecordListener callback) {
        this.recording = true;
        if (this.recorder != null) {
            this.recorder.setRecordConfigs(fileName, folder);
            this.recorder.setListener(callback);
        }

    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public long getRecordedFileSize() {
        // Returns 0 unless recording was started and a recorder still exists.
        return this.recording ? this.recorder != null ? this.recorder.getCurrentFileSize() : 0L : 0L;
    }

    public long getAvailableDiskSize() {
        // Same guard as getRecordedFileSize, returning the recorder's available disk space.
        return this.recording ? this.recorder != null ? this.recorder.getAvailableDiskSize() : 0L : 0L;
    }

    public void pauseRecording() {
        if (this.recording && this.recorder != null) {
            this.recorder.pauseRecording();
        }

    }

    public void resumeRecording() {
        if (this.recording && this.recorder != null) {
            this.recorder.resumeRecording();
        }

    }

    // Drives reconnection attempts while the reconnect window is still open.
    class ReconnectHandler extends Handler {
        /**
         * The default constructor binds to the looper of the creating thread.
         */
        ReconnectHandler() {
            super();
        }

        @Override
        public void handleMessage(Message message) {
            // Only what code 1 is handled; each one is a single reconnect tick.
            if (message.what == 1) {
                // While reconnectAttempts is not above reconnectTimeoutMs, each tick tries
                // connectWorker if a reconnect is wanted and the network is up, otherwise reports
                // onReconnectFail.
                if (RtcSession.this.reconnectAttempts <= RtcSession.this.reconnectTimeoutMs) {
                    if (RtcSession.this.shouldReconnect && RtcSession.isNetworkAvailable(RtcSession.this)) {
                        RtcSession.this.connectWorker();
                    } else {
                        RtcSession.this.mainHandler.post(new Runnable() {
                            public void run() {
                                if (RtcSession.this.connectionCallback != null) {
                                    RtcSession.this.connectionCallback.onReconnectFail();
                                }
                            }
                        });
                    }
                } else if (RtcSession.this.wasDisconnected) {
                    RtcSession.this.mainHandler.post(new Runnable() {
                        public void run() {
                            if (RtcSession.this.connectionCallback != null) {
                                RtcSession.this.connectionCallback.onConnectionClosed();
                            }
                        }
                    });
                    RtcSession.cancelReconnectTimer(RtcSession.this);
                }
            }
        }
    }
}
