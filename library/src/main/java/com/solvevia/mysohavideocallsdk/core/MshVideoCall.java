/*
 * Drives one participant of a room call over WebRTC: the constructor checks permissions and builds
 * the factory, audio track and optional camera preview, and Peer.Listener callbacks from MshSocket
 * carry the signalling. A join sends localPeer's offer; startVideoCall then re-sends it as a
 * publish offer whose answer sets isPublishing, while offers from the server are answered by a
 * second peer, remotePeer. Notifications go as JSON to a main-looper Handler that keeps
 * arrRemoteUser and the stream ids used to match arriving media. Calls go construct,
 * initializeConnection, requestJoinRoom, then startVideoCall; after a disconnect a timer reopens
 * the socket, which rejoins and republishes.
 */
package com.solvevia.mysohavideocallsdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

import com.solvevia.mysohavideocallsdk.helper.ConstraintsArray;
import com.solvevia.mysohavideocallsdk.helper.ConstraintsMap;
import com.solvevia.mysohavideocallsdk.helper.CustomSdpObserver;
import com.solvevia.mysohavideocallsdk.helper.JsonUtils;
import com.solvevia.mysohavideocallsdk.helper.ObjectType;
import com.solvevia.mysohavideocallsdk.helper.PeerConnectionObserver;
import com.solvevia.mysohavideocallsdk.manager.RTCAudioStateCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCBuilderCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCCameraSwitchCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCConnectionCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCController;
import com.solvevia.mysohavideocallsdk.manager.RTCMediaRecordListener;
import com.solvevia.mysohavideocallsdk.manager.RTCMediaStreamsCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCResultCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCSessionUserCallback;
import com.solvevia.mysohavideocallsdk.manager.RTCVideoStateCallback;
import com.solvevia.mysohavideocallsdk.mixer.AudioMixer;
import com.solvevia.mysohavideocallsdk.mixer.input.Input;
import com.solvevia.mysohavideocallsdk.model.HistoryRequests;
import com.solvevia.mysohavideocallsdk.model.RemoteUser;
import com.solvevia.mysohavideocallsdk.recording.RecordedAudioToFileController;
import com.solvevia.mysohavideocallsdk.socket.MshSocket;
import com.solvevia.mysohavideocallsdk.socket.MshSocketException;
import com.solvevia.mysohavideocallsdk.socket.Peer;
import com.solvevia.mysohavideocallsdk.socket.WebSocketTransport;
import com.solvevia.mysohavideocallsdk.utils.Log;
import com.solvevia.mysohavideocallsdk.utils.MshConstants;
import com.solvevia.mysohavideocallsdk.utils.UrlFactory;
import com.solvevia.mysohavideocallsdk.utils.Utils;
import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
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
import org.webrtc.MediaStreamTrack;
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

public class MshVideoCall implements Peer.Listener {

    //Define constants

    private static final String TAG = MshVideoCall.class.getSimpleName();

    /**
     * Message codes that onNotification puts in Message.what for handlerMainThread, one per
     * signalling method name. They are only compared inside this class, so they need only be
     * distinct from one another.
     */
    private final static int NOTIFY_PEER_JOIN = 1;
    private final static int NOTIFY_STREAM_ADD = 2;
    private static final int NOTIFY_PEER_LEAVE = 4;
    private static final int NOTIFY_PEER_DISCONNECTED = 5;
    private static final int NOTIFY_PEER_LIST = 6;
    private static final int NOTIFY_PEER_OFFER = 7;
    private static final int NOTIFY_PEER_TRICKLE = 8;

    //# Peer Connections
    private PeerConnection localPeer, remotePeer;
    //# Media Sockets
    private MshSocket mMshSocket;

    /**
     * Shared EGL context made in initPeerConnectionFactory. The hardware codec factories, the
     * capture SurfaceTextureHelper and every renderer's init use it, so it has to exist before any
     * of them is built.
     */
    private EglBase rootEglBase;
    private PeerConnectionFactory peerConnectionFactory;
    private VideoSource videoSource;
    private VideoTrack videoTrackFromCamera;
    private AudioTrack mAudioTrack;
    /**
     * Random per instance, so two MshVideoCall objects never share local track ids.
     */
    private final String VIDEO_TRACK_ID = UUID.randomUUID().toString();
    private final String AUDIO_TRACK_ID = UUID.randomUUID().toString();
    /**
     * Built by initPeerConfigurations during a join and passed to every createOffer and
     * createAnswer; it is null before the first join.
     */
    private MediaConstraints sdpConstraints;
    /**
     * The offer made during the join. handleSendMethodOffer re-sends this same description as the
     * publish offer, so publishing depends on createLocalOffer having succeeded first.
     */
    private SessionDescription localSdp;
    private String roomId;

    /**
     * Random per instance. It serves as the client id in the server URL, as the request id of the
     * join (which onResponse matches), as the local renderer's user id, and as the id callers pass
     * to address their own tracks in the state setters.
     */
    private String localPeerUid = String.valueOf(UUID.randomUUID());
    /**
     * offerRequestId is assigned just before the publish offer is sent, and onResponse routes the
     * reply that carries it to handleSetLocalRemoteSdp. answerRequestId is only recorded.
     */
    private String offerRequestId, answerRequestId;
    /**
     * Main-looper Handler built by initHandlerMessage. It exists only when loadEvents found both
     * permissions granted, and most cross-thread callbacks in this class are posted through it.
     */
    private Handler handlerMainThread;
    //# Handle Events
    private ArrayList<HistoryRequests> arrHistoryRequest;
    //# Handle User Connections
    private ArrayList<RemoteUser> arrRemoteUser;
    /**
     * Uids that the peer-list handling skips when it adds remote users to a non-empty list.
     */
    private ArrayList<String> arrLocalPeerUid;
    // Update UI
    private ArrayList<RTCViewRenderer> arrRemoteCameraView;
    /**
     * Local preview renderer; it exists only when createVideoCapture ran, that is, in video mode
     * with permissions granted.
     */
    private RTCViewRenderer localCameraView;
    /**
     * Set when the server answers the join request (onResponse) and cleared by onDisconnected and
     * onClose. It refuses a second join, gates stopVideoCall, and restricts the quality, bandwidth
     * and reconnect-timing setters to the time before joining.
     */
    private boolean isJoinSuccess;
    /**
     * Camera capturer from createCameraCapture; null in audio-only mode or when no camera could be
     * opened.
     */
    private VideoCapturer videoCaptureAndroid;
    /**
     * Holds the capture size and frame rate used in createVideoCapture, plus the quality, codec
     * and bandwidth choices made through the public setters.
     */
    private MshConfiguration mshConfiguration;
    //    Websocket
    private WebSocketTransport transport;
    //    properties IceServer
    private ConstraintsMap rtcConfiguration;
    /**
     * Map form of the peer connection constraints; parseMediaConstraints turns it into
     * MediaConstraints each time a peer connection is created.
     */
    private ConstraintsMap mediaConstraints;
    /**
     * The default name labels the local renderer, because createVideoCapture runs in the
     * constructor before any join supplies a real name. token goes into the server URL and into
     * the join request.
     */
    private String displayName = "You", token;
    /**
     * Receives the stats reports that getStats collects from both peers on each interval tick.
     */
    private MshRtcStats mshRtcStats;
    private RTCConnectionCallback rtcConnectionCallback;
    private RTCSessionUserCallback rtcSessionUserCallback;
    private RTCMediaStreamsCallback rtcMediaStreamsCallback;
    /**
     * Last speakerphone state set by setSpeaker. It starts false whatever the device's real
     * routing is, so the first setSpeaker(false) does nothing.
     */
    private boolean localSpeaker;

    /**
     * Reconnect timer, non-null only while a reconnect cycle runs. startTimerReconnect tests it so
     * that repeated disconnects don't start a second timer.
     */
    private Timer mTimer;
    /**
     * Created inside a runnable posted to the main looper, so its ticks are handled on the main
     * thread.
     */
    private TimerHandler mTimerHandler;
    private ConnectivityManager connectivityManager;

    /**
     * Built by createJavaAudioDevice and handed to the factory builder; this class releases its
     * own reference right after the factory exists.
     */
    private AudioDeviceModule audioDeviceModule;
    private AudioMixer audioMixer = null;
    private String outputFilePath;

    /**
     * In audio-only mode no camera, video source, video track or local renderer is created, and
     * the builder callback gets onSuccess(null).
     */
    private boolean isAudioOnly;

    //# Handle WebSocket Connections
    private boolean isDisconnected;
    /**
     * Milliseconds of reconnect attempts before the cycle gives up; handleTimeoutReconnect stores
     * seconds multiplied by 1000.
     */
    private int timeoutReconnect = MshConstants.DEFAULT_TIMEOUT_RECONNECT;
    /**
     * Milliseconds between reconnect ticks. It is the period of scheduleAtFixedRate, so it has to
     * be positive when a timer starts, or Timer throws IllegalArgumentException.
     */
    private int reconnectInterval = MshConstants.DEFAULT_RECONNECT_INTERVAL;
    /**
     * Milliseconds counted since the current reconnect timer started; the timer thread adds
     * reconnectInterval before posting each tick.
     */
    private int mElapsedTime;
    /**
     * True between onDisconnected and the next onOpen. A timer tick only opens a new socket while
     * this is true.
     */
    private boolean isSocketDisconnected;
    private boolean isNoiseSuppressor;
    private boolean isGainControl;
    private boolean isEchoCanceller;
    /**
     * Set by setAudioRecord; the recording query and pause methods do nothing, or return 0, until
     * it is true.
     */
    private boolean isRecordStream;
    /**
     * Recorder that receives every captured audio buffer through the audio device module's samples
     * callback. It is created before that module, started after the first successful join, and
     * stopped and nulled in stopAndLeave.
     */
    private RecordedAudioToFileController saveRecordedAudioToFile;
    /**
     * Single worker thread handed to the recorder for its file work.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private RTCMediaRecordListener rtcMediaRecordListener;

    //    Record stream video
    private List<Input> inputs = new ArrayList<>();

    /**
     * Reports the outcome of construction: one onSuccess, with the local view in video mode or
     * null in audio-only mode, or onException with an error code. Some later calls report refusals
     * through it too.
     */
    private RTCBuilderCallback rtcBuilderCallback;
    private String recordName;

    /**
     * No code in this class assigns it, so the hardware-backed default codec factories are the
     * ones chosen.
     */
    private boolean isVideoCodecHwAcceleration = true;

    private String recordPath;

    private VideoEncoderFactory encoderFactory;
    private VideoDecoderFactory decoderFactory;
    private RtpReceiver rtpAudioMonitor;

    /**
     * Result of the permission check in loadEvents, read by isInitSucces.
     */
    private boolean isInitSdkSuccess;

    /**
     * True once localPeer has accepted the server's answer to the publish offer; onDisconnected
     * clears it. It blocks a second startVideoCall, gates the local track toggles and restricts
     * codec changes to the time before publishing.
     */
    private boolean isPublishing = false;

    /**
     * All setup runs synchronously inside the constructor, so rtcBuilderCallback may fire before
     * the constructor returns; that is why it is a parameter rather than a listener registered
     * afterwards.
     */
    public MshVideoCall(
            final Context context,
            final boolean isAudioOnly,
            final boolean isNoiseSuppressor,
            final boolean isGainControl,
            final boolean isEchoCanceller,
            final RTCBuilderCallback rtcBuilderCallback,
            final String token) {

        handleInitConstructor(context,
                isAudioOnly,
                isNoiseSuppressor,
                isGainControl,
                isEchoCanceller,
                rtcBuilderCallback,
                token);
    }

    /**
     * Kept for the object's lifetime and used for system services, renderer views and the audio
     * device module.
     */
    private Context context;

    /**
     * The fields must be assigned before loadEvents, because loadEvents builds the capture
     * pipeline, which reads isAudioOnly and reports through rtcBuilderCallback.
     */
    private void handleInitConstructor(final Context context,
                                       final boolean isAudioOnly,
                                       final boolean isNoiseSuppressor,
                                       final boolean isGainControl,
                                       final boolean isEchoCanceller,
                                       final RTCBuilderCallback rtcBuilderCallback,
                                       final String token) {

        this.context = context;
        this.isAudioOnly = isAudioOnly;
        this.isGainControl = isGainControl;
        this.isNoiseSuppressor = isNoiseSuppressor;
        this.isEchoCanceller = isEchoCanceller;
        this.rtcBuilderCallback = rtcBuilderCallback;
        this.token = token;
        loadEvents();
        // The stats reporter is created even when loadEvents refused for missing permissions.
        loadGRPC();

    }

    /**
     * Setup Video View
     */
    private void initMshVideoCallView() {
        // The lists are created only here, so they exist only after the permission check passed;
        // the notification handler and the lookups all rely on them.
        mshConfiguration = new MshConfiguration();
        arrRemoteUser = new ArrayList<>();
        arrLocalPeerUid = new ArrayList<>();
        arrRemoteCameraView = new ArrayList<>();
        arrHistoryRequest = new ArrayList<>();

        // The factory comes first, because both capture methods need peerConnectionFactory and
        // rootEglBase.
        initPeerConnectionFactory();
        if (!isAudioOnly)
            createVideoCapture();
        // Audio capture runs last so that in audio-only mode its onSuccess(null) is the builder's
        // only success report.
        createAudioCapture();
    }

    /**
     * Setup Audio Capture
     */
    private void createAudioCapture() {
        // These legacy voiceengine switches are set unconditionally, whatever processing flags the
        // constructor received.
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        // Empty constraints leave the audio source with the library defaults.
        MediaConstraints audioConstraints = new MediaConstraints();
        final AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        mAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);

        // Audio-only setup reports success with no view; video capture has reported its view.
        if (isAudioOnly && rtcBuilderCallback != null)
            rtcBuilderCallback.onSuccess(null);

    }

    /**
     * Add RTC Session User Callback
     *
     * @param rtcSessionUserCallback
     */
    public void addSessionStateListener(final RTCSessionUserCallback rtcSessionUserCallback) {
        // Each registration replaces the previous listener; every call site checks for null, so
        // events arriving with no listener are dropped.
        this.rtcSessionUserCallback = rtcSessionUserCallback;
    }

    /**
     * Add RTC Connection Callback
     *
     * @param rtcConnectionCallback
     */
    public void addSessionCallbacksListener(final RTCConnectionCallback rtcConnectionCallback) {
        this.rtcConnectionCallback = rtcConnectionCallback;
    }

    /**
     * Add RTC Media Callback
     *
     * @param rtcMediaStreamsCallback
     */
    public void addMediaStreamCallbacksListener(final RTCMediaStreamsCallback rtcMediaStreamsCallback) {
        this.rtcMediaStreamsCallback = rtcMediaStreamsCallback;
    }

    /**
     * Setup Event Builder
     */
    private void loadEvents() {

        // Both camera and microphone permission are required, even for an audio-only call.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            // Nothing else is initialised on this path, so the handler, the factory and the lists
            // stay null; callers check isInitSucces before using the rest of the API.
            if (rtcBuilderCallback != null)
                rtcBuilderCallback.onException(RTCController.ERROR_CODE_PERMISSION);

            isInitSdkSuccess = false;

        } else {

            // The handler has to exist before initMshVideoCallView, because
            // initPeerConnectionFactory passes handlerMainThread to the recorder it builds.
            initHandlerMessage();
            initMshVideoCallView();

            // Used only by hasConnection when a reconnect tick decides whether to try again.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            isInitSdkSuccess = true;
        }
    }

    /**
     * Creates the Java audio device module.
     *
     * @return the audio device module
     */
    private AudioDeviceModule createJavaAudioDevice() {

        // Set audio record error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            // Recording errors are only logged under a fixed tag; none of them reaches an RTC
            // callback of this class.
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.e("AudioRecord_", "onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(
                    JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.e("AudioRecord_", "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.e("AudioRecord_", "onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        // Playout errors are likewise only logged.
        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.e("AudioRecord_", "onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(
                    JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.e("AudioRecord_", "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.e("AudioRecord_", "onWebRtcAudioTrackError: " + errorMessage);
            }
        };

        // Set audio record state callbacks.
        JavaAudioDeviceModule.AudioRecordStateCallback audioRecordStateCallback = new JavaAudioDeviceModule.AudioRecordStateCallback() {
            // The record and playout state callbacks also only log start and stop.
            @Override
            public void onWebRtcAudioRecordStart() {
                Log.d("AudioRecord_", "Audio recording starts");
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Log.d("AudioRecord_", "Audio recording stops");
            }
        };

        // Set audio track state callbacks.
        JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback = new JavaAudioDeviceModule.AudioTrackStateCallback() {
            @Override
            public void onWebRtcAudioTrackStart() {
                Log.d("AudioRecord_", "Audio playout starts");
            }

            @Override
            public void onWebRtcAudioTrackStop() {
                Log.d("AudioRecord_", "Audio playout stops");
            }
        };

        // Hardware echo cancellation and noise suppression are requested. The samples-ready
        // callback is the recorder, which therefore has to be created before this builder runs.
        return JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setSamplesReadyCallback(saveRecordedAudioToFile)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .setAudioRecordStateCallback(audioRecordStateCallback)
                .setAudioTrackStateCallback(audioTrackStateCallback)
                .createAudioDeviceModule();
    }

    /**
     * Check Internet Connections
     *
     * @return True if the device is connected to a network
     * and False otherwise
     */
    private boolean hasConnection() {
        // Returns false when no connectivity manager exists (permissions denied) or there is no
        // active network, so a reconnect tick then reports failure instead of opening a socket.
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void initHandlerMessage() {
        // Bound to the main looper, so every change to arrRemoteUser made from notifications, and
        // every session callback fired here, runs on the UI thread in arrival order.
        handlerMainThread = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    // A joining uid already in arrRemoteUser is reported as a reconnect, not as a
                    // new join. Leave and disconnect don't remove list entries, so a user who
                    // leaves and comes back reaches onUserReconnected.
                    case NOTIFY_PEER_JOIN:
                        String displayName_Join = "";
                        String uid_join = "";
                        try {
                            boolean isUserExisted_Join = false;
                            JSONObject jsonResp = (JSONObject) msg.obj;
                            // get throws JSONException when "uid", "info" or "name" is missing;
                            // the catch below then drops the whole message.
                            uid_join = jsonResp.get("uid").toString();
                            JSONObject jsonInfo = jsonResp.getJSONObject("info");
                            displayName_Join = jsonInfo.get("name").toString();

                            for (int i = 0; i < arrRemoteUser.size(); i++) {
                                if (arrRemoteUser.get(i).getUid().equals(uid_join)) {
                                    isUserExisted_Join = true;
                                    break;
                                }
                            }

                            if (!isUserExisted_Join) {
                                arrRemoteUser.add(new RemoteUser(roomId, displayName_Join, uid_join));
                                if (rtcSessionUserCallback != null)
                                    rtcSessionUserCallback.onUserJoinRoom(uid_join, displayName_Join);

                            } else {
                                if (rtcSessionUserCallback != null)
                                    rtcSessionUserCallback.onUserReconnected(uid_join,
                                            displayName_Join);
                            }

                        } catch (JSONException ignored) {
                        }
                        break;

                    // Records the stream, audio and video ids that gotRemoteVideoStream and
                    // gotRemoteAudioStream later match arriving media against. Ids for a uid not
                    // yet in arrRemoteUser are dropped.
                    case NOTIFY_STREAM_ADD:

                        try {

                            JSONObject jsonResp = (JSONObject) msg.obj;

                            JSONObject jsonStream = jsonResp.optJSONObject("stream");
                            assert jsonStream != null;
                            // optString yields an empty string for a missing key, which matches no
                            // stored uid.
                            String uid_stream_add = jsonStream.optString("uid");
                            String mediaStreamId = jsonStream.optString("streamId");
                            String audioId = jsonStream.optString("audioId");
                            String videoId = jsonStream.optString("videoId");


                            for (int i = 0; i < arrRemoteUser.size(); i++) {
                                if (arrRemoteUser.get(i).getUid().equals(uid_stream_add)) {
                                    arrRemoteUser.get(i).setMediaStreamId(mediaStreamId);
                                    arrRemoteUser.get(i).setAudioId(audioId);
                                    arrRemoteUser.get(i).setVideoId(videoId);
                                    break;
                                }
                            }

                        } catch (Exception ignored) {
                        }

                        break;

                    // A disconnect is only reported; the user stays in arrRemoteUser with its
                    // stream ids.
                    case NOTIFY_PEER_DISCONNECTED:


                        JSONObject params_socket_disconnect = (JSONObject) msg.obj;

                        String uid_disconnected = params_socket_disconnect.optString("uid");

                        if (rtcSessionUserCallback != null)
                            rtcSessionUserCallback.onUserDisconnected(uid_disconnected);

                        break;

                    // removeRemoteUserMid clears the user's mid and drops the renderer, but the
                    // user stays in the list, so a later peer-join for the same uid counts as a
                    // reconnect.
                    case NOTIFY_PEER_LEAVE:
                        JSONObject params_peerLeave = (JSONObject) msg.obj;
                        String uid_leaved = params_peerLeave.optString("uid");
                        removeRemoteUserMid(uid_leaved);

                        for (int i = 0; i < arrRemoteUser.size(); i++) {
                            if (uid_leaved.equals(arrRemoteUser.get(i).getUid())) {
                                break;
                            }
                        }

                        if (rtcSessionUserCallback != null)
                            rtcSessionUserCallback.onUserLeaveRoom(uid_leaved);


                        break;
                    // Snapshot of the room. An empty local list takes every listed peer as it
                    // comes; otherwise only uids that are neither known nor in arrLocalPeerUid are
                    // added, and each addition is reported as a join.
                    case NOTIFY_PEER_LIST:

                        try {

                            JSONObject obj_Peer_List = (JSONObject) msg.obj;

                            JSONArray jsonArrPeers = obj_Peer_List.optJSONArray("peers");
                            JSONArray jsonArrStream = obj_Peer_List.optJSONArray("streams");

                            if (jsonArrPeers != null && jsonArrPeers.length() > 0) {
                                // This branch applies no arrLocalPeerUid filter.
                                if (arrRemoteUser.size() <= 0) {
                                    for (int i = 0; i < jsonArrPeers.length(); i++) {
                                        JSONObject jsonUsers = jsonArrPeers.getJSONObject(i);
                                        JSONObject jsonPeerInfo = jsonUsers.getJSONObject("info");
                                        arrRemoteUser.add(new RemoteUser(roomId,
                                                jsonPeerInfo.getString("name"),
                                                jsonUsers.getString("uid")));

                                        if (rtcSessionUserCallback != null)
                                            rtcSessionUserCallback.onUserJoinRoom(
                                                    jsonUsers.getString("uid"),
                                                    jsonPeerInfo.getString("name"));
                                    }

                                } else if (arrRemoteUser.size() > 0) {

                                    for (int i = 0; i < jsonArrPeers.length(); i++) {

                                        JSONObject jsonUsers = jsonArrPeers.getJSONObject(i);
                                        JSONObject jsonPeerInfo = jsonUsers.getJSONObject("info");

                                        boolean isUserExisted = false;

                                        for (int j = 0; j < arrRemoteUser.size(); j++) {

                                            if (arrRemoteUser.get(j).getUid().equals(
                                                    jsonUsers.getString("uid"))) {

                                                isUserExisted = true;

                                                break;
                                            }

                                        }

                                        if (!isUserExisted && !arrLocalPeerUid.contains(
                                                jsonUsers.getString(
                                                        "uid"))) {

                                            arrRemoteUser.add(new RemoteUser(
                                                    roomId, jsonPeerInfo.getString(
                                                    "name"), jsonUsers.getString(
                                                    "uid")));

                                            if (rtcSessionUserCallback != null)
                                                rtcSessionUserCallback.onUserJoinRoom(
                                                        jsonUsers.getString("uid"),
                                                        jsonPeerInfo.getString("name"));
                                        }
                                    }

                                }


                            }

                            // Stream ids are applied only to users known by now, so this step
                            // comes after the peers step. Any entry missing "info" or "name"
                            // throws JSONException, which skips the rest of the message, streams
                            // included.
                            if (jsonArrStream != null && jsonArrStream.length() > 0) {

                                for (int i = 0; i < jsonArrStream.length(); i++) {

                                    JSONObject jsonStream = jsonArrStream.getJSONObject(i);
                                    for (int j = 0; j < arrRemoteUser.size(); j++) {

                                        if (jsonStream.optString("uid").equals(arrRemoteUser.get(j).getUid())) {
                                            arrRemoteUser.get(j).setMediaStreamId(
                                                    jsonStream.optString("streamId"));
                                            arrRemoteUser.get(j).setAudioId(
                                                    jsonStream.optString("audioId"));
                                            arrRemoteUser.get(j).setVideoId(
                                                    jsonStream.optString("videoId"));
                                            break;
                                        }
                                    }
                                }
                            }


                        } catch (JSONException ignored) {
                        }

                        break;

                    // The answering peer is created on the first offer and reused for later ones;
                    // the offer is then applied and answered.
                    case NOTIFY_PEER_OFFER:

                        JSONObject jsonNotification = (JSONObject) msg.obj;

                        handleCreateRemotePeer(jsonNotification);
                        handleCreateRemoteAnswer(jsonNotification);

                        break;

                    // Routed to localPeer or remotePeer according to the target field.
                    case NOTIFY_PEER_TRICKLE:

                        JSONObject jsonNotify_trickle = (JSONObject) msg.obj;
                        handleAddTrickle2Peer(jsonNotify_trickle);

                        break;
                }
            }
        };
    }

    /**
     * This method will be called to handle audio processing
     */
    private void audioProcess() {
    }

    /**
     * Stops and disposes the video capturer.
     */
    void removeVideoCapture() {
        // stopCapture can throw InterruptedException; dispose sits in finally so the capturer is
        // released either way.
        if (videoCaptureAndroid != null) {
            try {
                videoCaptureAndroid.stopCapture();
            } catch (InterruptedException ignored) {
            } finally {
                videoCaptureAndroid.dispose();
            }
        }
    }

    /**
     * This method will be called to handle video capture
     */
    private void createVideoCapture() {
        // Camera1 API, with captureToTexture false, so frames arrive as byte buffers.
        videoCaptureAndroid = createCameraCapture(new Camera1Enumerator(false));

        if (videoCaptureAndroid != null) {
            // The helper's thread is named "CaptureThread" and shares rootEglBase's context.
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
            // A camera is not a screencast, so the source is created in camera mode.
            videoSource = peerConnectionFactory.createVideoSource(videoCaptureAndroid.isScreencast());
            videoCaptureAndroid.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());

        }
        videoTrackFromCamera = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        if (videoCaptureAndroid != null) {
            // Capture starts with the size and frame rate that mshConfiguration holds at
            // construction time.
            videoCaptureAndroid.startCapture(mshConfiguration.getVideoCaptureWidth(), mshConfiguration.getVideoCaptureHeight(), mshConfiguration.getVideoCaptureFps());
        }

        // Labelled with localPeerUid and the name known at this point, the default "You" when
        // constructing.
        this.localCameraView = new RTCViewRenderer(context, localPeerUid, displayName);
        localCameraView.init(rootEglBase.getEglBaseContext(), null);
        localCameraView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Mirrored because the front camera is preferred; handleSwitchCamera later sets the mirror
        // to match the active camera.
        localCameraView.setMirror(true);
        localCameraView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        videoTrackFromCamera.addSink(localCameraView);

        // When video capture runs, the builder receives onSuccess once, with the local view.
        if (rtcBuilderCallback != null)
            rtcBuilderCallback.onSuccess(localCameraView);
    }

    /**
     * Creates a camera capturer, preferring the front facing camera.
     */
    private VideoCapturer createCameraCapture(Camera1Enumerator enumerator) {
        // Two passes: a front camera first, then any other. Example: with devices [back, front]
        // the first pass returns the front capturer; with only a back camera the second pass
        // returns it. null means no capturer could be created.
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * This method will use to setup the Peer Connection Factory
     */
    private void initPeerConnectionFactory() {
        // Created first, since the codec factories, capture and renderers all take its context.
        rootEglBase = EglBase.create();

        //initialize PeerConnectionFactory globals
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(true)
                        .createInitializationOptions();
        // A failed global initialisation is reported with code 2, but construction continues.
        try {
            PeerConnectionFactory.initialize(initializationOptions);
        } catch (Exception exception) {
            if (rtcBuilderCallback != null)
                rtcBuilderCallback.onException(2);
        }

        //create PeerConnectionFactory

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // DefaultVideoEncoderFactory is built with the Intel VP8 encoder enabled and H.264 High
        // profile disabled; software factories are the fallback branch.
        if (isVideoCodecHwAcceleration) {

            encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(),
                    true,
                    false);
            decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());

        } else {

            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        // Built before the audio device module, which takes it as the samples-ready callback; the
        // handler lets it post to the main thread.
        saveRecordedAudioToFile = new RecordedAudioToFileController(executor, handlerMainThread);

        audioDeviceModule = createJavaAudioDevice();

        // Both branches pass the same options, codec factories and audio device module to the
        // builder.
        if (isNoiseSuppressor)
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();
        else
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();


        // The factory keeps its own reference to the native module, so this releases only the Java
        // side, as the library's usual setup does.
        audioDeviceModule.release();

    }

    /**
     * This method will be called to create Web Socket Connection
     */
    private void initWebSocket() {
        // Each call starts another HandlerThread, which ends once it has built the socket. The
        // reconnect timer calls this once per tick.
        final HandlerThread handlerThread = new HandlerThread("workerThread");
        // The thread exists only to run the posted socket creation below.
        handlerThread.start();
        Handler mWorkHandler = new Handler(handlerThread.getLooper());

        // The URL is built once and reused by later calls, including every reconnect tick, so a
        // URL set by initializeConnection(String) is kept for retries.
        if (serverUrl.equals(""))
            serverUrl = UrlFactory.getServerUrl(localPeerUid, token, false, false);

        mWorkHandler.post(() -> {
            // The socket of a previous attempt is closed before the new one replaces it.
            if (mMshSocket != null)
                mMshSocket.close();
            // The transport reports connection state to rtcConnectionCallback directly, so that
            // listener should be registered before connecting.
            transport = new WebSocketTransport(serverUrl,
                    23000,
                    rtcConnectionCallback);

            // This object becomes the socket's Peer.Listener; its callbacks arrive on the socket's
            // threads, which is why most of them post to handlerMainThread.
            mMshSocket = new MshSocket(transport, this);
            // quitSafely lets the already-queued creation finish, after which the thread ends.
            handlerThread.quitSafely();
        });
    }

    /**
     * This method will be called to create Web Socket Connection.
     *
     * @param url : the server url.
     */
    private void initWebSocket(String url) {
        final HandlerThread handlerThread = new HandlerThread("workerThread");
        handlerThread.start();
        Handler mWorkHandler = new Handler(handlerThread.getLooper());

        // A value starting "wss" is used as the full URL; anything else, null included, goes to
        // UrlFactory as a parameter next to localPeerUid and token.
        if (url != null && url.startsWith("wss")) {
            serverUrl = url;
        } else {
            serverUrl = UrlFactory.getServerUrl(localPeerUid, token, false, false, url, localPeerUid);
        }

        mWorkHandler.post(() -> {
            // The socket of a previous attempt is closed before the new one replaces it.
            if (mMshSocket != null)
                mMshSocket.close();
            transport = new WebSocketTransport(serverUrl,
                    23000,
                    rtcConnectionCallback);

            mMshSocket = new MshSocket(transport, this);
            handlerThread.quitSafely();
        });
    }

    public String getCurrentRoomId() {
        return roomId;
    }

    /**
     * Returns true only when a publish thread was started; false when already publishing or when
     * no join has created localPeer yet.
     */
    public boolean startVideoCall() {

        return handleStartCall();

    }

    /**
     * Will start the timer, this is to handle the reconnect event.
     */
    private void startTimerReconnect() {
        // The outer check avoids posting when a cycle is already running; the timer itself is
        // built on the main thread so that TimerHandler binds to the main looper.
        if (mTimer == null)
            handlerMainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (mTimer == null) {
                        mTimer = new Timer();
                    }

                    if (mTimerHandler == null) {
                        mTimerHandler = new TimerHandler();
                    }

                    // Resetting here makes each reconnect cycle get the full timeoutReconnect
                    // budget.
                    mElapsedTime = 0;

                    // Delay 0 makes the first tick immediate. Example: interval 3000 and timeout
                    // 30000 give ticks with elapsed 3000 through 30000 that try to reconnect, then
                    // a tick at 33000 that ends the cycle.
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            mElapsedTime += reconnectInterval;
                            mTimerHandler.obtainMessage(TimerHandler.INCREASE_TIMER)
                                    .sendToTarget();
                        }
                    }, 0, reconnectInterval);
                }
            });
    }

    //Publishes the local stream on a worker thread
    private boolean handleStartCall() {

        // Publishing runs on its own thread because syncRequest waits for the server's reply.
        if (!isPublishing) {
            if (this.localPeer != null) {
                Thread threadPublishStream = new Thread() {
                    @Override
                    public void run() {
                        requestPublishStream();
                    }
                };
                threadPublishStream.start();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * This method will be called to request join room .
     *
     * @param roomId      : the ID of Room.
     * @param displayName : the Name of User.
     */
    private void handleRequestJoinRoom(String roomId, String displayName) {
        // An empty room id or name is refused with ERROR_CODE_BAD_PARAMS before any state changes.
        if (!String.valueOf(roomId).isEmpty() && !String.valueOf(displayName).isEmpty()) {

            // A join while already joined is refused. The rejoin after a reconnect passes because
            // onDisconnected cleared isJoinSuccess.
            if (isJoinSuccess) {
                if (rtcBuilderCallback != null)
                    rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);

                return;
            }

            // Stored before joining so that onOpen can rejoin the same room with the same name
            // after a reconnect.
            this.roomId = roomId;
            this.displayName = displayName;

            joinRoom();

        } else {
            if (rtcBuilderCallback != null)
                rtcBuilderCallback.onException(RTCController.ERROR_CODE_BAD_PARAMS);
        }
    }

    /**
     * This method will be called  as a helper method.
     */
    private void joinRoom() {
        // Order matters: configuration first, then the peer, then its tracks, so that the offer
        // made last describes the audio and video being sent.
        initPeerConfigurations();

        createLocalPeer();

        addStreamToLocalPeer();

        createLocalOffer();
    }

    /**
     * This method will be called to create Local Offer .
     */
    private void createLocalOffer() {

        // Random number sent as info.id in the join request.
        int localId = Utils.generateRandomNumber();

        // The observer callbacks run on the library's signalling thread, not on the caller's
        // thread.
        localPeer.createOffer(new CustomSdpObserver("localCreateOffer") {
            @Override
            public void onCreateFailure(String s) {
                super.onCreateFailure(s);
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // Kept for handleSendMethodOffer, which publishes this same description later.
                localSdp = sessionDescription;
                // Applying the local description starts ICE gathering, so candidates for localPeer
                // begin reaching requestTrickleCandidates with target 0.
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocal") {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();

                        try {
                            JSONObject jsonInfo = new JSONObject();
                            jsonInfo.put("id", localId);
                            jsonInfo.put("name", displayName);
                            JSONObject data = new JSONObject();
                            data.put("sdp", sessionDescription.description);
                            data.put("type", sessionDescription.type);

                            // The join is sent only after the local description is applied, and it
                            // uses localPeerUid as the request id so that onResponse can recognize
                            // the reply. A refused join is reported by onError; a join that
                            // could not be sent, with no socket or none connected, is reported as
                            // a connection failure.
                            mMshSocket.syncRequest("join", localPeerUid,
                                    (JSONObject req) -> {
                                        JsonUtils.jsonPut(req, "token", token);
                                        JsonUtils.jsonPut(req, "sid", roomId);
                                        JsonUtils.jsonPut(req, "offer", data);
                                        JsonUtils.jsonPut(req, "info", jsonInfo);
                                    });
                        } catch (Exception | MshSocketException e) {
                            // Only a missing or closed socket is reported; any other failure to
                            // build or send the join is dropped.
                            if (mMshSocket == null || !mMshSocket.isConnected())
                                handlerMainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (rtcConnectionCallback != null)
                                            rtcConnectionCallback.onConnectionFail("Socket is not connected");
                                    }
                                });
                        }
                    }

                    @Override
                    public void onSetFailure(String s) {
                        super.onSetFailure(s);
                    }
                }, sessionDescription);

            }
        }, sdpConstraints);
    }

    /**
     * This method will be called to create Local Peer.
     */
    private void createLocalPeer() {
        // A rejoin after a reconnect replaces the publishing peer, so the old one is closed.
        if (localPeer != null)
            localPeer.close();
        // The tag "localCreatePeer" makes this peer's candidates go out with target 0.
        this.localPeer = createPeerConnection("localCreatePeer");
    }

    /**
     * This method will be called to initialize the Peer connection properties.
     */
    private void initPeerConfigurations() {

        // Both receive directions are requested in every offer and answer made with these
        // constraints.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        // One STUN server under the legacy "url" key, which createIceServers accepts, and
        // unified-plan SDP semantics; parserRTCConfiguration reads both.
        rtcConfiguration = new ConstraintsMap();

        ArrayList<Object> arrayConfiguration = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("url", "stun:stun.stunprotocol.org:3478");

        arrayConfiguration.add(map);

        rtcConfiguration.putArray("iceServers", arrayConfiguration);
        rtcConfiguration.putString("sdpSemantics", "unified-plan");

        // DtlsSrtpKeyAgreement goes in the optional list; parseMediaConstraints converts the whole
        // map each time a peer connection is created.
        mediaConstraints = new ConstraintsMap();
        ArrayList<Object> mapArrayList = new ArrayList<>();
        HashMap<String, Boolean> option = new HashMap<>();
        option.put("DtlsSrtpKeyAgreement", true);
        mapArrayList.add(option);

        Map<String, Object> mapMandatory = new HashMap<>();
        mapMandatory.put("mandatory", "");
        mediaConstraints.putArray("optional", mapArrayList);
        mediaConstraints.putMap("mandatory", mapMandatory);
    }


    /**
     * This method will be called to add Stream to Local Peer.
     */
    private void addStreamToLocalPeer() {
        // One random stream label shared by the audio and video tracks, so the receiving side can
        // group them into one stream.
        List<String> mediaStreamLabels = Collections.singletonList(String.valueOf(UUID.randomUUID()));
        if (!isAudioOnly) {
            localPeer.addTrack(videoTrackFromCamera, mediaStreamLabels);
        }
        localPeer.addTrack(mAudioTrack, mediaStreamLabels);

    }

    /**
     * This method will be called to request publish stream to remote user
     */
    private void requestPublishStream() {

        // The publish offer re-sends the description produced during the join; the server's answer
        // comes back through onResponse.
        handleSendMethodOffer();

    }

    /**
     * End the current Stream
     */
    public void stopVideoCall() {

        // Acts only after a successful join; otherwise rtcBuilderCallback receives
        // ERROR_CODE_FORBIDDEN.
        handleStopCall();

    }

    private void handleStopCall() {

        stopAndLeave();

    }

    /**
     * End the Current Stream and stop everything
     */
    private void stopAndLeave() {

        // Camera, EGL surface, tracks, peers and socket are released in turn, then the recorder is
        // stopped.
        if (isJoinSuccess) {

            removeVideoCapture();

            rootEglBase.releaseSurface();

            releaseConnection();

            // The recorder is nulled after stopping, so a later successful join doesn't restart it
            // and later setAudioRecord calls only store their settings.
            if (saveRecordedAudioToFile != null) {
                Log.d(TAG, "Closing audio file for recorded input audio.");
                saveRecordedAudioToFile.stop();
                saveRecordedAudioToFile = null;
            }

        } else {
            if (rtcBuilderCallback != null)
                rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }


    }

    /**
     * This will release all peer connections
     */
    private void releaseConnection() {

        // Each track and peer is nulled after release, so a second call skips what is already
        // gone.
        if (videoTrackFromCamera != null) {
            videoTrackFromCamera.dispose();
            videoTrackFromCamera = null;
        }

        if (mAudioTrack != null) {
            mAudioTrack.dispose();
            mAudioTrack = null;
        }

        if (localPeer != null) {
            localPeer.close();
            localPeer = null;
        }

        // The socket is closed only if it is still connected; the field itself is kept.
        if (mMshSocket != null && mMshSocket.isConnected())
            mMshSocket.close();

        if (remotePeer != null) {
            remotePeer.close();
            remotePeer = null;
        }

    }

    private void releaseMedia() {


    }

    /**
     * This method will be called to leave room
     */
    private void leaveRoom() {
        // Runs the leave request on the calling thread and drops every failure.
        try {

            int idRequest = Utils.generateRandomNumber();

            // The request is recorded in arrHistoryRequest under a random id before it is sent.
            arrHistoryRequest.add(new HistoryRequests(idRequest, "leave", "", roomId,
                    displayName, "", localPeerUid, null,
                    null, null));

            mMshSocket.syncRequest("leave", localPeerUid, (JSONObject req) -> {
                JsonUtils.jsonPut(req, "rid", roomId);
                JsonUtils.jsonPut(req, "uid", localPeerUid);
            });

        } catch (Exception | MshSocketException ignored) {

        }

    }


    /*
     * Web socket protocol implementation here
     * */
    private String serverUrl = "";

    // #Peer.Listener OVERRIDE

    /**
     * This method will be called when the web socket is opened.
     */
    @Override
    public void onOpen() {

        // A successful open ends the disconnected state that timer ticks test.
        isSocketDisconnected = false;

        // During a reconnect cycle an open means the room has to be rejoined with a fresh peer and
        // offer, and the timer can stop; a first open is only reported to the listener.
        if (isDisconnected) {
            // This runs on the socket's thread; isJoinSuccess is false here because onDisconnected
            // cleared it.
            handleRequestJoinRoom(roomId, displayName);
            stopTimerReconnect();
        } else {
            handlerMainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (rtcConnectionCallback != null)
                        rtcConnectionCallback.onConnectionSuccess();

                }
            });

        }

    }

    /**
     * This method will be called when working with gRPC
     */
    private void loadGRPC() {

        // Created from the constructor whatever the permission outcome; getStats feeds it after
        // the join.
        mshRtcStats = new MshRtcStats(context);

    }

    /**
     * This method will be called when the Web socket connection is fail.
     */
    @Override
    public void onFail(Throwable t, Response response) {
        // Inside a reconnect cycle a failure counts as a failed reconnect; otherwise it is a first
        // connection failure carrying the throwable's message.
        if (isDisconnected) {

            handlerMainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (rtcConnectionCallback != null) {
                        rtcConnectionCallback.onReconnectFail();
                    }
                }
            });

        } else {

            handlerMainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (rtcConnectionCallback != null) {
                        rtcConnectionCallback.onConnectionFail(t.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onRequest(@NonNull com.solvevia.mysohavideocallsdk.socket.Message.Request request, @NonNull Peer.ServerRequestHandler handler) {
    }

    @Override
    public void onReconnectSuccess() {

    }

    @Override
    public void onError(com.solvevia.mysohavideocallsdk.socket.Message.Error message) {
        // Server errors, a refused join included, are passed on to the listener on the main
        // thread.
        handlerMainThread.post(new Runnable() {
            @Override
            public void run() {
                if (rtcConnectionCallback != null)
                    rtcConnectionCallback.onConnectionError(message.getErrorCode(), message.getErrorMessage());

            }
        });

    }

    @Override
    public void onResponse(com.solvevia.mysohavideocallsdk.socket.Message.Response response) {

        // Two responses are acted on, told apart by request id: the join reply (id localPeerUid)
        // and the publish answer (id offerRequestId). Others, such as trickle replies with no id
        // or answer replies, are ignored.
        if (response.getId() != null && response.getId().equals(localPeerUid)) {

            isJoinSuccess = true;

            // On a first join: report success, start the stats interval and start recording. On a
            // rejoin: republish at once, which works because onDisconnected cleared isPublishing
            // and the rejoin created a new localPeer.
            if (!isDisconnected) {

                handlerMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rtcConnectionCallback != null)
                            rtcConnectionCallback.onJoinSuccess();
                    }
                });

                // Each successful first join starts its own interval subscription.
                handleSendRtcStats();

                if (saveRecordedAudioToFile != null) {
                    // start returns false when recording could not begin; that case is not logged.
                    if (saveRecordedAudioToFile.start()) {
                        Log.d(TAG, "Recording input audio to file is activated");
                    }
                }

            } else {

                startVideoCall();
            }

        } else if (response.getId() != null && response.getId().equals(offerRequestId)) {

            // The response data carries the server's answer to the publish offer.
            handleSetLocalRemoteSdp(response.getData());

        }

    }

    /**
     * Collects rtc stats every 5 seconds.
     */
    private void handleSendRtcStats() {

        // Ticks arrive on the main thread, where getStats requests reports from both peers.
        Observable.interval(MshConstants.STATS_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timed -> getStats());
    }

    /**
     * Will re create a local offer.
     *
     * @param data: The data for local offer.
     */
    private void reCreateLocalOffer(JSONObject data) {

        localPeer.createOffer(new CustomSdpObserver("reCreateLocalOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);

                localPeer.setLocalDescription(new CustomSdpObserver("localPeerReSetLocalSdp") {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                    }

                    @Override
                    public void onSetFailure(String s) {
                        super.onSetFailure(s);
                    }
                }, sessionDescription);

            }

            @Override
            public void onCreateFailure(String s) {
                super.onCreateFailure(s);
            }
        }, sdpConstraints);

    }

    @Override
    public void onNotification(@NonNull com.solvevia.mysohavideocallsdk.socket.Message.Notification notification) {

        // Runs on the socket's thread; the data goes unchanged to the main handler, and unknown
        // method names are dropped.
        switch (notification.getMethod()) {
            case "peer-join":
                handlerMainThread.obtainMessage(NOTIFY_PEER_JOIN, notification.getData()).sendToTarget();

                break;
            case "trickle":
                handlerMainThread.obtainMessage(NOTIFY_PEER_TRICKLE, notification.getData()).sendToTarget();

                break;
            case "peer-list":

                handlerMainThread.obtainMessage(NOTIFY_PEER_LIST, notification.getData()).sendToTarget();

                break;
            case "offer":
                handlerMainThread.obtainMessage(NOTIFY_PEER_OFFER, notification.getData()).sendToTarget();

                break;
            case "peer-disconnected":

                handlerMainThread.obtainMessage(NOTIFY_PEER_DISCONNECTED, notification.getData()).sendToTarget();

                break;
            case "peer-leave":

                handlerMainThread.obtainMessage(NOTIFY_PEER_LEAVE, notification.getData()).sendToTarget();

                break;
            case "stream-add":

                handlerMainThread.obtainMessage(NOTIFY_STREAM_ADD, notification.getData()).sendToTarget();

                break;
        }

    }

    /**
     * Remove user when user quit room .
     *
     * @param uid : The user ID.
     */
    private void removeRemoteUserMid(String uid) {
        // Only the first match in each list is touched; the user record is kept with an empty mid,
        // and its renderer is taken out of arrRemoteCameraView.
        for (int i = 0; i < arrRemoteUser.size(); i++) {
            if (uid.equals(arrRemoteUser.get(i).getUid())) {
                arrRemoteUser.get(i).setMid("");
                break;
            }
        }

        for (int j = 0; j < arrRemoteCameraView.size(); j++) {
            if (uid.equals(arrRemoteCameraView.get(j).getIdUser())) {
                arrRemoteCameraView.remove(j);
                break;
            }
        }

    }

    /**
     * Create new Peer Connection
     *
     * @return new Peer Connection.
     */
    private PeerConnection createPeerConnection(String logCat) {

        // Both peers use the same configuration and constraints; logCat serves as the log tag and
        // also selects the trickle target.
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(parserRTCConfiguration(rtcConfiguration), parseMediaConstraints(mediaConstraints), new PeerConnectionObserver(logCat) {

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                super.onRemoveStream(mediaStream);
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                super.onSignalingChange(signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                super.onIceConnectionChange(iceConnectionState);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                super.onIceConnectionReceivingChange(b);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                super.onIceCandidatesRemoved(iceCandidates);
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                super.onDataChannel(dataChannel);

                // Data channels get an observer that ignores all events.
                dataChannel.registerObserver(new DataChannel.Observer() {
                    @Override
                    public void onBufferedAmountChange(long l) {

                    }

                    @Override
                    public void onStateChange() {

                    }

                    @Override
                    public void onMessage(DataChannel.Buffer buffer) {

                    }
                });
            }

            @Override
            public void onRenegotiationNeeded() {

                super.onRenegotiationNeeded();
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {

            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                super.onIceCandidate(iceCandidate);

                // "remoteCreatePeer" maps to target 1 and any other tag to 0, matching how
                // handleAddTrickle2Peer routes candidates that arrive.
                onIceCandidateReceived(iceCandidate, logCat.equals("remoteCreatePeer") ? 1 : 0);
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                super.onAddStream(mediaStream);

                // Video is matched to a user by the stream id announced in stream-add or
                // peer-list.
                gotRemoteVideoStream(mediaStream);

            }

            @Override
            public void onTrack(RtpTransceiver transceiver) {
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                super.onAddTrack(rtpReceiver, mediaStreams);

                // Audio is matched per track: every audio track id in every stream is compared
                // with the users' announced audioId values.
                for (MediaStream mediaStream : mediaStreams) {
                    for (int j = 0; j < mediaStream.audioTracks.size(); j++) {
                        gotRemoteAudioStream(mediaStream.audioTracks.get(j).id(), mediaStream.audioTracks);
                    }
                }
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                super.onIceGatheringChange(iceGatheringState);
            }
        });


        return peerConnection;

    }

    /**
     * This method will be called to handle us discover the best IceCandidate.
     *
     * @param iceCandidate the track for Ice Candidate
     */
    private void onIceCandidateReceived(IceCandidate iceCandidate, int target) {
        // Every gathered candidate is sent at once, one request per candidate.
        requestTrickleCandidates(iceCandidate, target);
    }

    /**
     * This method will be called to send us the Ice Candidate for other users discover.
     *
     * @param iceCandidate the track for Ice Candidate
     */
    private void requestTrickleCandidates(IceCandidate iceCandidate, int target) {
        // A new thread per candidate, because syncRequest waits for the reply.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject objectCandidate = new JSONObject();
                    objectCandidate.put("candidate", iceCandidate.sdp);
                    objectCandidate.put("sdpMid", iceCandidate.sdpMid);
                    objectCandidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                    objectCandidate.put("usernameFragment", "demouser");
                    // The publishing peer's candidates go with target 0 and the answering peer's
                    // with target 1, as handleAddTrickle2Peer routes them on receipt. The parsed
                    // reply is discarded, and errors are swallowed.
                    String response = mMshSocket.syncRequest("trickle", null, (JSONObject req) -> {
                        JsonUtils.jsonPut(req, "target", target);
                        JsonUtils.jsonPut(req, "candidate", objectCandidate);

                    });

                    new JSONObject(response);

                } catch (Exception | MshSocketException ignored) {

                }
            }
        });
        t.start();
    }


    /**
     * We receive the ReMote video stream here.
     *
     * @param mediaStream the video track from Remote User.
     */
    private void gotRemoteVideoStream(MediaStream mediaStream) {

        // Called on the library's thread. A stream whose id matches no user is ignored; the first
        // match gets the stream stored and a renderer built.
        for (int i = 0; i < arrRemoteUser.size(); i++) {
            if (arrRemoteUser.get(i).getMediaStreamId() != null && arrRemoteUser.get(i).getMediaStreamId().equals(mediaStream.getId())) {
                arrRemoteUser.get(i).setStreamData(mediaStream);
                addNewRendererToList(i);
                break;
            }
        }

    }

    /**
     * We receive the ReMote audio stream here.
     *
     * @param id          the id of the audio track.
     * @param audioTracks the audio track from Remote User.
     */
    private void gotRemoteAudioStream(String id, List<AudioTrack> audioTracks) {


        // Example: a user whose audioId is "a1" matches the track with id "a1"; the listener is
        // told on the main thread and the user keeps the whole audio track list.
        for (int i = 0; i < arrRemoteUser.size(); i++) {
            if (arrRemoteUser.get(i).getAudioId() != null && arrRemoteUser.get(i).getAudioId().equals(id)) {

                final int finalI = i;

                handlerMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rtcMediaStreamsCallback != null)
                            rtcMediaStreamsCallback.onReceivedAudioFromUser(arrRemoteUser.get(finalI).getUid());
                    }
                });

                arrRemoteUser.get(i).setAudioTracks(audioTracks);
                break;
            }
        }

    }

    /**
     * We receive the ReMote multi video stream and setup to the video view renderer here.
     *
     * @param i : the index of user.
     */
    private void addNewRendererToList(final int i) {

        // Built on the main thread because it creates a view. A stream with at least one video
        // track gets a 100 by 140 dp renderer fed by its first track; a stream with no video gets
        // no renderer.
        handlerMainThread.post(new Runnable() {
            @Override
            public void run() {

                if (arrRemoteUser.get(i).getStreamData().videoTracks.size() > 0) {

                    RTCViewRenderer remoteCameraView = new RTCViewRenderer(context,
                            arrRemoteUser.get(i).getUid(),
                            arrRemoteUser.get(i).getDisplayName());
                    remoteCameraView.init(rootEglBase.getEglBaseContext(), null);
                    // The dp sizes are converted to pixels for the current display.
                    remoteCameraView.setLayoutParams(new ViewGroup.LayoutParams(Utils.pxFromDp(context, 100.0F), Utils.pxFromDp(context, 140.0F)));
                    remoteCameraView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                    // Only the first video track of the stream is rendered.
                    arrRemoteUser.get(i).getStreamData().videoTracks.get(0).addSink(remoteCameraView);
                    arrRemoteCameraView.add(remoteCameraView);


                    if (rtcMediaStreamsCallback != null)
                        rtcMediaStreamsCallback.onReceivedVideoFromUser(remoteCameraView, arrRemoteUser.get(i).getUid());

                } else if (arrRemoteUser.get(i).getStreamData().audioTracks.size() > 0) {

                }

            }
        });


    }

    /**
     * Create ICE SERVER
     *
     * @param iceServersArray: the ICE array.
     * @return array list of ICE SERVER.
     */
    private List<PeerConnection.IceServer> createIceServers(ConstraintsArray iceServersArray) {
        // A null array gives an empty list. For each entry, "url" wins over "urls"; credentials
        // are applied only when both username and credential exist; "urls" may be a string or an
        // array, and other types are skipped. Example: the single entry from
        // initPeerConfigurations yields one server without credentials.
        int size = (null == iceServersArray) ? 0 : iceServersArray.size();
        List<PeerConnection.IceServer> iceServers = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ConstraintsMap iceServerMap = iceServersArray.getMap(i);
            boolean hasUsernameAndCredential = iceServerMap.hasKey("username") && iceServerMap.hasKey("credential");
            if (iceServerMap.hasKey("url")) {
                if (hasUsernameAndCredential) {
                    iceServers.add(PeerConnection.IceServer.builder(iceServerMap.getString("url"))
                            .setUsername(iceServerMap.getString("username"))
                            .setPassword(iceServerMap.getString("credential")).createIceServer());
                } else {
                    iceServers.add(PeerConnection.IceServer.builder(iceServerMap.getString("url")).createIceServer());
                }
            } else if (iceServerMap.hasKey("urls")) {
                switch (iceServerMap.getType("urls")) {
                    case String:
                        if (hasUsernameAndCredential) {
                            iceServers.add(PeerConnection.IceServer.builder(iceServerMap.getString("urls"))
                                    .setUsername(iceServerMap.getString("username"))
                                    .setPassword(iceServerMap.getString("credential")).createIceServer());
                        } else {
                            iceServers.add(PeerConnection.IceServer.builder(iceServerMap.getString("urls")).createIceServer());
                        }
                        break;
                    case Array:
                        ConstraintsArray urls = iceServerMap.getArray("urls");
                        List<String> urlsList = new ArrayList<>();
                        for (int j = 0; j < urls.size(); j++) {
                            urlsList.add(urls.getString(j));
                        }
                        PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urlsList);
                        if (hasUsernameAndCredential) {
                            builder.setUsername(iceServerMap.getString("username"));
                            builder.setPassword(iceServerMap.getString("credential"));
                        }
                        iceServers.add(builder.createIceServer());
                        break;
                    default:
                        break;
                }
            }
        }
        return iceServers;
    }

    /**
     * Parser config
     *
     * @param map : the RTC config
     * @return new RTCConfiguration
     */
    private PeerConnection.RTCConfiguration parserRTCConfiguration(ConstraintsMap map) {
        // A null map gives a configuration with no ICE servers and library defaults for everything
        // else.
        ConstraintsArray iceServersArray = null;
        if (map != null) {
            iceServersArray = map.getArray("iceServers");
        }
        List<PeerConnection.IceServer> iceServers = createIceServers(iceServersArray);
        PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(iceServers);
        if (map == null) {
            return conf;
        }
        String v = null;
        // Each option below is applied only when present with the expected type and a recognised
        // value; an unrecognised string leaves the library default in place.
        if (map.hasKey("iceTransportPolicy") && map.getType("iceTransportPolicy") == ObjectType.String) {
            v = map.getString("iceTransportPolicy");
            if (v != null) {
                switch (v) {
                    case "all":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.ALL;
                        break;
                    case "relay":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
                        break;
                    case "nohost":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.NOHOST;
                        break;
                    case "none":
                        conf.iceTransportsType = PeerConnection.IceTransportsType.NONE;
                        break;
                    default:
                        break;
                }
            }
        }
        if (map.hasKey("bundlePolicy") && map.getType("bundlePolicy") == ObjectType.String) {

            v = map.getString("bundlePolicy");
            if (v != null) {
                switch (v) {
                    case "balanced":
                        conf.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
                        break;
                    case "max-compat":
                        conf.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
                        break;
                    case "max-bundle":
                        conf.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
                        break;
                    default:
                        break;
                }
            }
        }
        if (map.hasKey("rtcpMuxPolicy") && map.getType("rtcpMuxPolicy") == ObjectType.String) {
            v = map.getString("rtcpMuxPolicy");
            if (v != null) {
                switch (v) {
                    case "negotiate":
                        conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
                        break;
                    case "require":
                        conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
                        break;
                    default:
                        break;
                }
            }
        }
        // Pool size and jitter-buffer packet count are applied only when positive, so 0 keeps the
        // default.
        if (map.hasKey("iceCandidatePoolSize") && map.getType("iceCandidatePoolSize") == ObjectType.Number) {
            int v1 = map.getInt("iceCandidatePoolSize");
            if (v1 > 0) {
                conf.iceCandidatePoolSize = v1;
            }
        }
        // The map built by initPeerConfigurations sets only this option and the ICE servers, so
        // every other branch keeps its default.
        if (map.hasKey("sdpSemantics") && map.getType("sdpSemantics") == ObjectType.String) {
            v = map.getString("sdpSemantics");
            if (v != null) {
                switch (v) {
                    case "plan-b":
                        conf.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
                        break;
                    case "unified-plan":
                        conf.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                        break;
                    default:
                        break;
                }
            }
        }
        if (map.hasKey("tcpCandidatePolicy") && map.getType("tcpCandidatePolicy") == ObjectType.String) {
            v = map.getString("tcpCandidatePolicy");
            if (v != null) {
                switch (v) {
                    case "enabled":
                        conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
                        break;
                    case "disabled":
                        conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
                        break;
                    default:
                        break;
                }
            }
        }
        if (map.hasKey("candidateNetworkPolicy") && map.getType("candidateNetworkPolicy") == ObjectType.String) {
            v = map.getString("candidateNetworkPolicy");
            if (v != null) {
                switch (v) {
                    case "all":
                        conf.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;
                        break;
                    case "low_cost":
                        conf.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.LOW_COST;
                        break;
                    default:
                        break;
                }
            }
        }
        if (map.hasKey("keyType") && map.getType("keyType") == ObjectType.String) {
            v = map.getString("keyType");
            if (v != null) {
                switch (v) {
                    case "RSA":
                        conf.keyType = PeerConnection.KeyType.RSA;
                        break;
                    case "ECDSA":
                        conf.keyType = PeerConnection.KeyType.ECDSA;
                        break;
                    default:
                        break;
                }
            }
        }
        if (map.hasKey("continualGatheringPolicy") && map.getType("continualGatheringPolicy") == ObjectType.String) {
            v = map.getString("continualGatheringPolicy");
            if (v != null) {
                switch (v) {
                    case "gather_once":
                        conf.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
                        break;
                    case "gather_continually":
                        conf.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
                        break;
                    default:
                        break;
                }
            }
        }
        if (map.hasKey("audioJitterBufferMaxPackets") && map.getType("audioJitterBufferMaxPackets") == ObjectType.Number) {
            int v1 = map.getInt("audioJitterBufferMaxPackets");
            if (v1 > 0) {
                conf.audioJitterBufferMaxPackets = v1;
            }
        }
        // Timeout and ping interval are copied as given, with no range check.
        if (map.hasKey("iceConnectionReceivingTimeout") && map.getType("iceConnectionReceivingTimeout") == ObjectType.Number) {
            conf.iceConnectionReceivingTimeout = map.getInt("iceConnectionReceivingTimeout");
        }
        if (map.hasKey("iceBackupCandidatePairPingInterval") && map.getType("iceBackupCandidatePairPingInterval") == ObjectType.Number) {
            conf.iceBackupCandidatePairPingInterval = map.getInt("iceBackupCandidatePairPingInterval");
        }
        // Boolean options are copied only when the stored value is typed Boolean.
        if (map.hasKey("audioJitterBufferFastAccelerate") && map.getType("audioJitterBufferFastAccelerate") == ObjectType.Boolean) {
            conf.audioJitterBufferFastAccelerate = map.getBoolean("audioJitterBufferFastAccelerate");
        }
        if (map.hasKey("pruneTurnPorts") && map.getType("pruneTurnPorts") == ObjectType.Boolean) {
            conf.pruneTurnPorts = map.getBoolean("pruneTurnPorts");
        }
        if (map.hasKey("presumeWritableWhenFullyRelayed") && map.getType("presumeWritableWhenFullyRelayed") == ObjectType.Boolean) {
            conf.presumeWritableWhenFullyRelayed = map.getBoolean("presumeWritableWhenFullyRelayed");

        }
        return conf;

    }

    /**
     * Parser the MEDIA CONSTRAINTS
     *
     * @param constraints : the constraints map.
     * @return new MediaConstraints.
     */
    private MediaConstraints parseMediaConstraints(ConstraintsMap constraints) {
        // The mandatory map's entries become mandatory pairs; every map inside the optional array
        // adds its entries as optional pairs, and entries of any other type are skipped.
        MediaConstraints mediaConstraints = new MediaConstraints();
        if (constraints.hasKey("mandatory") && constraints.getType("mandatory") == ObjectType.Map) {
            parseConstraints(constraints.getMap("mandatory"), mediaConstraints.mandatory);
        }
        if (constraints.hasKey("optional") && constraints.getType("optional") == ObjectType.Array) {
            ConstraintsArray optional = constraints.getArray("optional");
            int size = optional.size();
            for (int i = 0; i < size; i++) {
                if (optional.getType(i) == ObjectType.Map) {
                    parseConstraints(optional.getMap(i), mediaConstraints.optional);
                }
            }
        }
        return mediaConstraints;
    }

    /**
     * Copies every entry of the map into the key-value list.
     *
     * @param src,  the constraints map.
     * @param dest, the destination KeyValuePair list.
     */
    private void parseConstraints(ConstraintsMap src, List<MediaConstraints.KeyValuePair> dest) {
        // Every entry becomes a pair; a value that getMapStrValue can't render is kept as a null
        // value.
        for (Map.Entry<String, Object> entry : src.toMap().entrySet()) {
            String key = entry.getKey();
            String value = getMapStrValue(src, entry.getKey());
            dest.add(new MediaConstraints.KeyValuePair(key, value));
        }
    }

    /**
     * Reads a map value as a string.
     *
     * @param map, the constraints map.
     * @param key, the object key.
     * @return the value as a string, or null if missing or of another type.
     */
    private String getMapStrValue(ConstraintsMap map, String key) {
        // Numbers are read as double, so an integer 5 becomes "5.0"; booleans become "true" or
        // "false"; maps, arrays and other types give null.
        if (!map.hasKey(key)) {
            return null;
        }
        ObjectType type = map.getType(key);
        switch (type) {
            case String:
                return map.getString(key);
            case Boolean:
                return String.valueOf(map.getBoolean(key));
            case Number:
                return String.valueOf(map.getDouble(key));
            default:
                return null;
        }
    }

    /**
     * This method will be called to handle Disconnect.
     *
     * @param t        the error.
     * @param response the result of the request.
     */
    @Override
    public void onDisconnected(Throwable t, Response response) {

        // Both flags are cleared first, so the rejoin from onOpen is not refused and the republish
        // in onResponse can start.
        isPublishing = false;
        isJoinSuccess = false;

        handlerMainThread.post(new Runnable() {
            @Override
            public void run() {
                if (rtcConnectionCallback != null) {
                    rtcConnectionCallback.onDisconnected();
                }
            }
        });

        // Marks a reconnect cycle, which onOpen, onFail, onClose, onResponse and the timer
        // consult; it ends only when handleSetLocalRemoteSdp applies the republished answer.
        isDisconnected = true;

        isSocketDisconnected = true;

        // Starts the retry timer, or leaves a running one alone.
        startTimerReconnect();

    }

    /**
     * This method will be called to handle Closed.
     */
    @Override
    public void onClose() {
        // A close during a reconnect cycle isn't reported, since the timer reports the outcome of
        // that cycle.
        isJoinSuccess = false;

        if (!isDisconnected) {

            handlerMainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (rtcConnectionCallback != null) {
                        rtcConnectionCallback.onConnectionClosed();
                    }
                }
            });
        }

    }

    /**
     * This method will be called to handle create Remote Answer
     *
     * @param response
     */
    private void handleCreateRemoteAnswer(JSONObject response) {
        // remotePeer was created just before by handleCreateRemotePeer, so the offer is applied
        // and answered.
        if (remotePeer != null) {
            handleSetRemoteRemoteSdp(response);
            createRemoteAnswer();
        }
    }

    /**
     * This method will be called as a helper method.
     */
    private void createRemoteAnswer() {
        // Answer flow: create the answer, set it as local description, and only after that
        // succeeds send it to the server.
        remotePeer.createAnswer(new CustomSdpObserver("remoteCreateAnswer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                remotePeer.setLocalDescription(new CustomSdpObserver("RemoteSetLocalSdp") {
                    @Override
                    public void onSetSuccess() {
                        super.onSetSuccess();
                        handleSendMethodAnswer(sessionDescription);
                    }

                    @Override
                    public void onSetFailure(String s) {
                        super.onSetFailure(s);
                    }
                }, sessionDescription);

            }

            @Override
            public void onCreateFailure(String s) {
                super.onCreateFailure(s);
            }
        }, sdpConstraints);
    }

    /**
     * This method will be called to handle send method answer.
     *
     * @param sessionDescription the session description .
     */
    private void handleSendMethodAnswer(SessionDescription sessionDescription) {

        // Sent on a new thread because syncRequest waits; every answer gets a fresh request id,
        // and onResponse does not act on its reply.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject desc = new JSONObject();
                    desc.put("type", sessionDescription.type);
                    desc.put("sdp", sessionDescription.description);

                    answerRequestId = String.valueOf(UUID.randomUUID());

                    mMshSocket.syncRequest("answer", answerRequestId,
                            (JSONObject req) -> JsonUtils.jsonPut(req,
                                    "desc", desc));

                } catch (Exception | MshSocketException ignored) {

                }
            }
        });

        thread.start();

    }


    /**
     * This method will be called to handle Set Remote Remote sdp.
     *
     * @param data: The data
     */
    private void handleSetRemoteRemoteSdp(JSONObject data) {
        // The offer's "type" and "sdp" are read from the top level of the notification data;
        // fromCanonicalForm turns a lower-case name such as "offer" into the enum.
        if (data != null) {
            ConstraintsMap constraintsSDP = new ConstraintsMap();

            constraintsSDP.putString("type", data.optString("type"));
            constraintsSDP.putString("sdp", data.optString("sdp"));

            final SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(constraintsSDP.getString("type")), constraintsSDP.getString("sdp"));

            remotePeer.setRemoteDescription(new CustomSdpObserver("remoteSetRemoteSdp") {
                @Override
                public void onSetSuccess() {
                    super.onSetSuccess();
                }

                @Override
                public void onSetFailure(String s) {
                    super.onSetFailure(s);
                }
            }, sdp);

        }

    }

    /**
     * This method will be called to handle Add Trickle to the Peer.
     *
     * @param response : the result of the request.
     */
    private void handleAddTrickle2Peer(JSONObject response) {
        try {
            // Target 0 goes to the publishing peer and any other value to the answering peer; a
            // missing target reads as 0. Candidates for a peer that doesn't exist yet are dropped,
            // and any parse failure is ignored.
            if (response.optInt("target") == 0) {
                if (localPeer != null) {
                    localPeer.addIceCandidate(new IceCandidate(response.optJSONObject("candidate").optString("sdpMid"), response.optJSONObject("candidate").optInt("sdpMLineIndex"), response.optJSONObject("candidate").optString("candidate")));
                }
            } else {
                if (remotePeer != null) {
                    remotePeer.addIceCandidate(new IceCandidate(response.optJSONObject("candidate").optString("sdpMid"), response.optJSONObject("candidate").optInt("sdpMLineIndex"), response.optJSONObject("candidate").optString("candidate")));
                }
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * This method will be called to handle create Remote Peer.
     *
     * @param response: the response result of the request.
     */
    private void handleCreateRemotePeer(JSONObject response) {
        // Only the first offer creates the answering peer; later offers renegotiate on it.
        if (remotePeer == null) {
            remotePeer = createPeerConnection("remoteCreatePeer");
        }
    }

    /**
     * This method will be called to handle send method offer to the Remote User.
     */
    private void handleSendMethodOffer() {

        // Publishing runs on a new thread because syncRequest waits for the answer.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject desc = new JSONObject();
                    desc.put("type", localSdp.type);
                    desc.put("sdp", localSdp.description);

                    // Assigned before sending, since onResponse compares the reply's id with this
                    // field.
                    offerRequestId = String.valueOf(UUID.randomUUID());

                    mMshSocket.syncRequest("offer", offerRequestId,
                            (JSONObject req) -> JsonUtils.jsonPut(req, "desc",
                                    desc));


                } catch (Exception | MshSocketException ignored) {

                }

            }
        });

        thread.start();

    }

    /**
     * This method will be called to handle Set  local remote sdp data.
     *
     * @param data: The data from a request.
     */
    private void handleSetLocalRemoteSdp(JSONObject data) {
        // Applies the server's answer to the publishing peer; the type and sdp are read from the
        // response data.
        if (data != null) {
            ConstraintsMap constraintsSDP = new ConstraintsMap();

            constraintsSDP.putString("type", data.optString("type"));
            constraintsSDP.putString("sdp", data.optString("sdp"));

            final SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(constraintsSDP.getString("type")), constraintsSDP.getString("sdp"));

            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote") {
                @Override
                public void onSetSuccess() {
                    super.onSetSuccess();

                    // Publishing counts as done only once the answer is applied, which the local
                    // track toggles and the codec setter rely on.
                    isPublishing = true;

                    // A successful republish ends the reconnect cycle and is reported as a
                    // reconnect success.
                    if (isDisconnected) {

                        isDisconnected = false;

                        handlerMainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (rtcConnectionCallback != null) {
                                    rtcConnectionCallback.onReconnectSuccess();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSetFailure(String s) {
                    super.onSetFailure(s);
                }
            }, sdp);

        }

    }

    /**
     * This method will be called to rejoin room .
     */
    private void reJoin() {

        // Sends a join with room id, uid and name but no offer, on its own thread, after recording
        // it in arrHistoryRequest under ID_REQUEST_REJOIN; failures are dropped.
        Thread threadReJoin = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jsonInfo_rejoin = new JSONObject();
                    jsonInfo_rejoin.put("name", displayName);
                    arrHistoryRequest.add(new HistoryRequests(MshConstants.ID_REQUEST_REJOIN,
                            "join", "", roomId, displayName, "",
                            localPeerUid, jsonInfo_rejoin, null, null));

                    mMshSocket.syncRequest("join", localPeerUid, (JSONObject req) -> {

                        JsonUtils.jsonPut(req, "rid", roomId);
                        JsonUtils.jsonPut(req, "uid", localPeerUid);
                        JsonUtils.jsonPut(req, "info", jsonInfo_rejoin);

                    });

                } catch (Exception | MshSocketException ignored) {
                }
            }
        };

        threadReJoin.start();

    }

    // #Peer.Listener OVERRIDE END

    /**
     * Set the local mirco state .
     *
     * @param state: the state of mirco.
     * @return result of the request.
     */
    private boolean setLocalMicroState(boolean state, RTCAudioStateCallback rtcAudioStateCallback) {
        // Works only while publishing. It enables or disables the first sender whose track is
        // audio and reports done; no audio sender gives ERROR_CODE_NOT_FOUND, and not publishing
        // gives ERROR_CODE_FORBIDDEN.
        boolean isResult_Mirco = false;

        if (isPublishing) {


            for (int i = 0; i < localPeer.getTransceivers().size(); i++) {

                if (localPeer.getTransceivers().get(i).getSender().track() != null) {

                    if (localPeer.getTransceivers().get(i).getSender().track().kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {

                        localPeer.getTransceivers().get(i).getSender().track().setEnabled(state);

                        if (rtcAudioStateCallback != null)
                            rtcAudioStateCallback.onSetLocalStateDone();

                        isResult_Mirco = true;

                        break;
                    }
                }
            }

            if (!isResult_Mirco && rtcAudioStateCallback != null)
                rtcAudioStateCallback.onSetLocalStateError(RTCController.ERROR_CODE_NOT_FOUND);

        } else {
            if (rtcAudioStateCallback != null)
                rtcAudioStateCallback.onSetLocalStateError(RTCController.ERROR_CODE_FORBIDDEN);

            isResult_Mirco = false;

        }

        return isResult_Mirco;
    }

    /**
     * Configure audio settings
     *
     * @param isEnable: the state of speaker.
     */
    public void setSpeaker(boolean isEnable) {
        // A request equal to the recorded state does nothing. Example: localSpeaker false and
        // setSpeaker(true) turns the speakerphone on and records true.
        if ((localSpeaker && isEnable) || (!localSpeaker && !isEnable)) {
            return;
        }

        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));

        if (!localSpeaker) {
            audioManager.setSpeakerphoneOn(true);
            localSpeaker = true;
        } else {
            audioManager.setSpeakerphoneOn(false);
            localSpeaker = false;
        }
    }

    /**
     * Configure the local video settings
     *
     * @param state: the state of the local camera.
     * @return the result of the request.
     */
    private boolean setLocalVideoState(boolean state, RTCVideoStateCallback rtcVideoStateCallback) {
        // Same pattern as the microphone toggle, applied to the first video sender; in audio-only
        // mode there is none, which gives ERROR_CODE_NOT_FOUND.
        boolean isResult_Video = false;
        if (isPublishing) {

            for (int i = 0; i < localPeer.getTransceivers().size(); i++) {
                if (localPeer.getTransceivers().get(i).getSender().track() != null) {

                    if (localPeer.getTransceivers().get(i).getSender().track().kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {

                        localPeer.getTransceivers().get(i).getSender().track().setEnabled(state);

                        if (rtcVideoStateCallback != null)
                            rtcVideoStateCallback.onSetLocalStateDone();

                        isResult_Video = true;

                        break;
                    }
                }
            }

            if (!isResult_Video && rtcVideoStateCallback != null)
                rtcVideoStateCallback.onSetLocalStateError(RTCController.ERROR_CODE_NOT_FOUND);

        } else {

            if (rtcVideoStateCallback != null)
                rtcVideoStateCallback.onSetLocalStateError(RTCController.ERROR_CODE_FORBIDDEN);

            isResult_Video = false;

        }

        return isResult_Video;

    }

    /**
     * Get Remote User List
     *
     * @return arrRemoteCameraView : the list of current Remote User
     */
    private ArrayList<RTCViewRenderer> handleGetRemoteUserList() {

        // Returns the live list itself, which the main thread keeps changing.
        return arrRemoteCameraView;

    }

    /**
     * Switches between the front and back camera.
     *
     * @param rtcCameraSwitchCallback: the RTC Camera Callback
     */
    public void switchCamera(RTCCameraSwitchCallback rtcCameraSwitchCallback) {

        handleSwitchCamera(rtcCameraSwitchCallback);

    }

    /**
     * Handle Switch camera
     *
     * @param rtcCameraSwitchCallback: the RTC Camera Callback
     */
    private void handleSwitchCamera(RTCCameraSwitchCallback rtcCameraSwitchCallback) {
        // The cast holds because createCameraCapture builds capturers from a camera enumerator.
        if (videoCaptureAndroid != null) {
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCaptureAndroid;
            cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    if (rtcCameraSwitchCallback != null)
                        rtcCameraSwitchCallback.onCameraSwitchDone();

                    // The mirror follows the active camera: on for the front camera, off for the
                    // back.
                    localCameraView.setMirror(isFrontCamera);
                }

                @Override
                public void onCameraSwitchError(String s) {
                    if (rtcCameraSwitchCallback != null)
                        rtcCameraSwitchCallback.onCameraSwitchError(s);
                }
            });
        } else {
            if (rtcCameraSwitchCallback != null)
                rtcCameraSwitchCallback.onCameraSwitchError("Camera not running properly!");
        }
    }

// #Public Method

    /**
     * This method will be called to request join room .
     *
     * @param roomId      : the ID of Room.
     * @param displayName : the Name of User.
     */
    public void requestJoinRoom(String roomId, String displayName) {

        handleRequestJoinRoom(roomId, displayName);

    }


    /**
     * Configure the State of ReMote User.
     *
     * @param idUser: the Id of user.
     * @param state:  the requested state.
     */
    public void setVideoStateForUser(String idUser, boolean state, RTCVideoStateCallback rtcVideoStateCallback) {

        handleRemoteVideoState(idUser, state, rtcVideoStateCallback);

    }

    /**
     * Configure the State of ReMote User.
     *
     * @param userID: the Id of user.
     * @param state:  the requested state.
     */
    private void handleRemoteVideoState(String userID, boolean state, RTCVideoStateCallback rtcVideoStateCallback) {

        // The local uid is sent to setLocalVideoState; any other uid must name a remote user with
        // at least one video track.
        if (!userID.equals(localPeerUid)) {

            for (int i = 0; i < arrRemoteUser.size(); i++) {
                if (userID.equals(arrRemoteUser.get(i).getUid())) {
                    if (checkUserCameraState(userID)) {
                        VideoTrack videoTrack = arrRemoteUser.get(i).getStreamData().videoTracks.get(0);
                        // Disabling detaches the renderer from the first video track and paints
                        // its background black; enabling reattaches it and clears the background.
                        if (!state) {

                            for (int j = 0; j < arrRemoteCameraView.size(); j++) {
                                if (arrRemoteCameraView.get(j).getIdUser().equals(userID)) {
                                    videoTrack.removeSink(arrRemoteCameraView.get(j));
                                    arrRemoteCameraView.get(j).setBackgroundColor(Color.BLACK);

                                    if (rtcVideoStateCallback != null)
                                        rtcVideoStateCallback.onSetUserStateDone();


                                    break;
                                } else {

                                    // The error fires when the last renderer checked doesn't
                                    // match. Example: views for A and B with user C asked: j=1
                                    // misses and is last, so ERROR_CODE_NOT_FOUND.
                                    if (j == arrRemoteCameraView.size() - 1) {

                                        if (rtcVideoStateCallback != null)
                                            rtcVideoStateCallback.onSetUserStateError(RTCController.ERROR_CODE_NOT_FOUND);
                                    }

                                }
                            }

                        } else {
                            for (int j = 0; j < arrRemoteCameraView.size(); j++) {
                                if (arrRemoteCameraView.get(j).getIdUser().equals(userID)) {

                                    videoTrack.addSink(arrRemoteCameraView.get(j));
                                    arrRemoteCameraView.get(j).setBackgroundColor(Color.TRANSPARENT);

                                    if (rtcVideoStateCallback != null)
                                        rtcVideoStateCallback.onSetUserStateDone();

                                    break;
                                } else {
                                    if (j == arrRemoteCameraView.size() - 1) {
                                        if (rtcVideoStateCallback != null)
                                            rtcVideoStateCallback.onSetUserStateError(RTCController.ERROR_CODE_NOT_FOUND);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }

        } else {
            this.setLocalVideoState(state, rtcVideoStateCallback);

        }
    }

    /**
     * Check the user Camera State
     *
     * @param userId: the ID of user.
     * @return result the Camera State.
     */
    private boolean checkUserCameraState(String userId) {
        // True when the user is known and has a stream with at least one video track; it says
        // whether video exists, not whether it is being rendered.
        boolean result = false;
        for (int i = 0; i < arrRemoteUser.size(); i++) {

            if (userId.equals(arrRemoteUser.get(i).getUid())) {

                if (arrRemoteUser.get(i).getStreamData() != null && arrRemoteUser.get(i).getStreamData().videoTracks.size() > 0) {
                    result = true;
                }
                break;
            }

        }
        return result;
    }

    /**
     * Configure the State of Remote User.
     *
     * @param idUser: the ID of user.
     * @param state:  the state of user.
     */
    public void setAudioStateForUser(String idUser, boolean state, RTCAudioStateCallback rtcAudioStateCallback) {

        handleRemoteMicroState(idUser, state, rtcAudioStateCallback);

    }

    /**
     * Configure the State of ReMote User.
     *
     * @param userID: the Id of user.
     * @param state:  the requested state.
     */
    private void handleRemoteMicroState(String userID, boolean state, RTCAudioStateCallback rtcAudioStateCallback) {
        // The local uid goes to setLocalMicroState; for a remote user the first audio track of the
        // stored stream is enabled or disabled.
        if (userID.equals(localPeerUid)) {
            setLocalMicroState(state, rtcAudioStateCallback);
        } else {
            for (int i = 0; i < arrRemoteUser.size(); i++) {
                if (userID.equals(arrRemoteUser.get(i).getUid())) {

                    if (checkUserMicroState(userID)) {

                        AudioTrack audioTrack = arrRemoteUser.get(i).getStreamData().audioTracks.get(0);
                        audioTrack.setEnabled(state);

                        if (rtcAudioStateCallback != null)
                            rtcAudioStateCallback.onSetUserStateDone();

                        break;
                    }
                } else {

                    // The error fires when the last list entry checked isn't the requested uid.
                    // Example: users A and B with C requested: i=1 misses and is last, so
                    // ERROR_CODE_NOT_FOUND.
                    if (i == arrRemoteUser.size() - 1) {

                        if (rtcAudioStateCallback != null)
                            rtcAudioStateCallback.onSetUserStateError(RTCController.ERROR_CODE_NOT_FOUND);
                    }

                }
            }
        }
    }

    /**
     * Check the user mirco state
     *
     * @param userId: the ID of user.
     * @return result of the Remote User mirco state.
     */
    private boolean checkUserMicroState(String userId) {

        if (rtpAudioMonitor != null) {
        }

        // True when the user is known and its stored stream has at least one audio track.
        boolean result = false;
        for (int i = 0; i < arrRemoteUser.size(); i++) {
            if (userId.equals(arrRemoteUser.get(i).getUid())) {

                if (arrRemoteUser.get(i).getStreamData() != null) {
                    if (arrRemoteUser.get(i).getStreamData().audioTracks.size() > 0) {
                        result = true;
                    }
                }

                break;
            }
        }

        return result;
    }

    public void release(RTCResultCallback rtcResultCallback) {

        handleRelease(rtcResultCallback);

    }

    /**
     * Release all the resources .
     *
     * @param rtcResultCallback
     */
    private void handleRelease(RTCResultCallback rtcResultCallback) {

        // Runs whatever the join state and always reports success; unlike stopVideoCall it doesn't
        // stop the recorder.
        releaseConnection();
        removeVideoCapture();
        rootEglBase.releaseSurface();

        if (rtcResultCallback != null)
            rtcResultCallback.onSuccess();


    }

    /**
     * Setup Video quality
     *
     * @param videoQuality:       the Video quality
     * @param rtcResultCallback : the result of the request.
     */
    public void setVideoQuality(RTCController.VideoQuality videoQuality, RTCResultCallback rtcResultCallback) {

        handleVideoQuality(videoQuality, rtcResultCallback);

    }

    /**
     * Handle Video quality
     *
     * @param videoQuality:       the Video quality
     * @param rtcResultCallback : the result of the request.
     */
    private void handleVideoQuality(RTCController.VideoQuality videoQuality, RTCResultCallback rtcResultCallback) {
        // Allowed only before joining; it records one resolution name in mshConfiguration per
        // quality level.
        if (mshConfiguration != null && !isJoinSuccess) {
            switch (videoQuality) {
                case VIDEO_FHD:
                    mshConfiguration.setVideoResolution("fhd");

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VIDEO_HD:
                    mshConfiguration.setVideoResolution("hd");

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VIDEO_SHD:
                    mshConfiguration.setVideoResolution("shd");
                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VIDEO_VGA:
                    mshConfiguration.setVideoResolution("vga");

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VIDEO_Q_VGA:
                    mshConfiguration.setVideoResolution("qvga");

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
            }
        } else {

            if (rtcResultCallback != null)
                rtcResultCallback.onFail(RTCController.ERROR_CODE_FORBIDDEN);
        }

    }

    public void setVideoCodec(RTCController.VideoCodec videoCodec, RTCResultCallback rtcResultCallback) {

        handleVideoCodec(videoCodec, rtcResultCallback);

    }

    /**
     * @param videoCodec:       the Video code
     * @param rtcResultCallback : the result of the request.
     */
    private void handleVideoCodec(RTCController.VideoCodec videoCodec, RTCResultCallback rtcResultCallback) {
        // Gated by isPublishing rather than isJoinSuccess, so the codec may still change after
        // joining, until the publish answer has been applied.
        if (mshConfiguration != null && !isPublishing) {
            switch (videoCodec) {
                case VP8:
                    mshConfiguration.setVideoCodec("vp8");

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VP9:
                    mshConfiguration.setVideoCodec("vp9");

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case H264:
                    mshConfiguration.setVideoCodec("h264");

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
            }

        } else {

            if (rtcResultCallback != null)
                rtcResultCallback.onFail(RTCController.ERROR_CODE_FORBIDDEN);
        }


    }

    /**
     * Remote ready to handle video bandwidth settings.
     *
     * @param videoBandwidth    the bandwidth of video.
     * @param rtcResultCallback : the result of the request.
     */
    public void setVideoBandwidth(RTCController.VideoBandwidth videoBandwidth, RTCResultCallback rtcResultCallback) {

        handleVideoBandwidth(videoBandwidth, rtcResultCallback);

    }

    /**
     * Remote ready to handle video bandwidth settings.
     *
     * @param videoBandwidth    the bandwidth of video.
     * @param rtcResultCallback : the result of the request.
     */
    private void handleVideoBandwidth(RTCController.VideoBandwidth videoBandwidth, RTCResultCallback rtcResultCallback) {

        // Allowed only before joining, like the quality setter.
        if (mshConfiguration != null && !isJoinSuccess) {
            switch (videoBandwidth) {

                case VIDEO_BW_1024:
                    mshConfiguration.setVideoBandwidth(MshConstants.VIDEO_BANDWIDTH_1024);

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VIDEO_BW_768:
                    mshConfiguration.setVideoBandwidth(MshConstants.VIDEO_BANDWIDTH_768);

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VIDEO_BW_512:

                    mshConfiguration.setVideoBandwidth(MshConstants.VIDEO_BANDWIDTH_512);

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
                case VIDEO_BW_256:
                    mshConfiguration.setVideoBandwidth(MshConstants.VIDEO_BANDWIDTH_256);

                    if (rtcResultCallback != null)
                        rtcResultCallback.onSuccess();

                    break;
            }

        } else {

            if (rtcResultCallback != null)
                rtcResultCallback.onFail(RTCController.ERROR_CODE_FORBIDDEN);
        }


    }

    /**
     * Check the video state for user
     *
     * @param idUser the id of current user
     * @return the result of request.
     */
    public boolean getVideoStateForUser(String idUser) {

        return this.checkVideoState(idUser);

    }

    /**
     * Check video state
     *
     * @param idUser : the id of user.
     * @return the result of the request.
     */
    private boolean checkVideoState(String idUser) {

        // An unknown remote uid gives false; the local uid is answered from the local senders.
        boolean result = false;

        if (!idUser.equals(localPeerUid)) {

            for (int i = 0; i < arrRemoteUser.size(); i++) {

                if (idUser.equals(arrRemoteUser.get(i).getUid())) {
                    result = checkUserCameraState(idUser);
                    break;
                }
            }
        } else {
            result = this.checkLocalVideoState();
        }

        return result;

    }

    /**
     * Check local video state
     *
     * @return local video state
     */
    private boolean checkLocalVideoState() {
        boolean result = false;
        // Stays false until a join has created localPeer.
        if (localPeer != null) {

            for (int i = 0; i < localPeer.getTransceivers().size(); i++) {

                if (localPeer.getTransceivers().get(i).getSender().track() != null) {
                    if (localPeer.getTransceivers().get(i).getSender().track().kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
                        result = localPeer.getTransceivers().get(i).getSender().track().enabled();
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Configure the reconnect timeout.
     *
     * @param timeout the reconnect timeout in seconds.
     */
    public void setTimeoutReconnect(int timeout) {

        handleTimeoutReconnect(timeout);

    }

    /**
     * Configure the reconnect interval.
     *
     * @param interval the reconnect interval in seconds.
     */
    public void setTimeoutInterval(int interval) {

        handleTimeoutInterval(interval);

    }

    /**
     * Handle the reconnect interval.
     *
     * @param timeoutInterval the reconnect interval in seconds.
     */
    private void handleTimeoutInterval(int timeoutInterval) {

        // Accepted only once a socket has been created and before joining. Seconds become
        // milliseconds, e.g. 5 gives 5000; a running timer keeps its old period until the next
        // cycle starts.
        if (transport != null && !isJoinSuccess) {
            this.reconnectInterval = timeoutInterval * 1000;
        }

    }

    /**
     * Handle the reconnect timeout.
     *
     * @param timeoutReconnect the reconnect timeout in seconds.
     */
    private void handleTimeoutReconnect(int timeoutReconnect) {
        // Same gate and conversion; the new limit is read on the next tick.
        if (transport != null && !isJoinSuccess) {
            this.timeoutReconnect = timeoutReconnect * 1000;
        }
    }

    /**
     * Check audio State for user
     *
     * @param idUser : the id of user.
     * @return the result of the request.
     */
    public boolean getAudioStateForUser(String idUser) {

        return this.checkAudioState(idUser);

    }

    /**
     * Check Audio state
     *
     * @param idUser : the id of user.
     * @return result of the request.
     */
    private boolean checkAudioState(String idUser) {
        // Only remote users are looked up here, so the local uid gives false unless it appears in
        // arrRemoteUser; getLocalAudioState answers for the local side.
        boolean result = false;
        for (int i = 0; i < arrRemoteUser.size(); i++) {

            if (idUser.equals(arrRemoteUser.get(i).getUid())) {
                result = this.checkUserMicroState(idUser);
                break;
            }
        }

        return result;
    }

    /**
     * Check local audio state
     *
     * @return result of request
     */
    private boolean checkLocalAudioState() {
        // Reads the enabled flag of the first sender whose track is audio; false when no join has
        // created localPeer.
        boolean result = false;
        if (localPeer != null) {

            for (int i = 0; i < localPeer.getTransceivers().size(); i++) {
                if (localPeer.getTransceivers().get(i).getSender().track() != null) {
                    if (localPeer.getTransceivers().get(i).getSender().track().kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
                        result = localPeer.getTransceivers().get(i).getSender().track().enabled();
                        break;
                    }
                } else {
                    result = false;
                }

            }

        }

        return result;
    }

    private void getStats() {

        if (localPeer != null) {
            // Local reports are tagged true with the room and local uid, remote ones false with an
            // empty uid; both callbacks run on the library's thread.
            localPeer.getStats(rtcStatsReport -> mshRtcStats.updateStats(rtcStatsReport, true, roomId, localPeerUid));
        }

        if (remotePeer != null)
            remotePeer.getStats(rtcStatsReport -> mshRtcStats.updateStats(rtcStatsReport, false, roomId, ""));
    }

    /**
     * Setup noise suppressor
     *
     * @param isNoiseSuppressor the state of the noise suppressor.
     * @param rtcResultCallback : the result of the request.
     */
    public void setEnableNoiseSuppressor(boolean isNoiseSuppressor, RTCResultCallback rtcResultCallback) {

    }

    /**
     * Setup gain control
     *
     * @param isGainControl     the state of the gain control.
     * @param rtcResultCallback : the result of the request.
     */
    public void setEnableGainControl(boolean isGainControl, RTCResultCallback rtcResultCallback) {

    }

    /**
     * Setup echo canceller
     *
     * @param isEchoCanceller   the state of the echo canceller.
     * @param rtcResultCallback : the result of the request.
     */
    public void setEnableEchoCanceller(boolean isEchoCanceller, RTCResultCallback rtcResultCallback) {

    }

    /**
     * Setup video Watermark
     *
     * @param isWatermark       the state of video watermark.
     * @param rtcResultCallback : the result of the request.
     */
    public void setEnableSticker(boolean isWatermark, RTCResultCallback rtcResultCallback) {

    }

    /**
     * Setup video Effect
     *
     * @param isEffect          the state of video effect.
     * @param rtcResultCallback : the result of the request.
     */
    public void setEnableFilter(boolean isEffect, RTCResultCallback rtcResultCallback) {

    }

    public void initializeConnection() {
        // The first call after construction. The main handler has to exist, so a construction that
        // failed its permission check can't connect.
        initWebSocket();
    }

    public void initializeConnection(String serverUrl) {
        initWebSocket(serverUrl);
    }

    public boolean getLocalAudioState() {
        return checkLocalAudioState();
    }

    public void setLocalAudioState(boolean isEnable, RTCAudioStateCallback rtcAudioStateCallback) {

        setLocalMicroState(isEnable, rtcAudioStateCallback);

    }

    private void stopTimerReconnect() {
        if (mTimer != null) {
            // A cancelled Timer can't be scheduled again, so the field is nulled and
            // startTimerReconnect builds a fresh one next time.
            mTimer.cancel();
        }

        mTimer = null;

        mElapsedTime = 0;
    }

    public void setAudioRecord(String filePath, String fileName, RTCMediaRecordListener rtcMediaRecordListener) {

        // The settings are kept, and also passed to the recorder when it exists, which is from
        // construction until stopAndLeave.
        this.isRecordStream = true;
        this.recordName = fileName;
        this.recordPath = filePath;
        this.rtcMediaRecordListener = rtcMediaRecordListener;

        if (saveRecordedAudioToFile != null) {
            saveRecordedAudioToFile.setRecordConfigs(filePath, fileName);
            saveRecordedAudioToFile.setListener(rtcMediaRecordListener);
        }

    }

    public boolean isInitSucces() {
        return isInitSdkSuccess;
    }

    /**
     * Returns 0 when recording was never configured or the recorder is gone.
     */
    public long getCurrentFileSize() {

        if (this.isRecordStream) {
            if (saveRecordedAudioToFile != null)
                return saveRecordedAudioToFile.getCurrentFileSize();
        }
        return 0L;
    }

    public long getAvailableDiskSize() {
        if (this.isRecordStream) {
            if (saveRecordedAudioToFile != null)
                return saveRecordedAudioToFile.getAvailableDiskSize();
        }
        return 0L;
    }

    public void setPauseRecording(boolean isPause) {

        if (this.isRecordStream) {
            if (saveRecordedAudioToFile != null)
                saveRecordedAudioToFile.setPauseRecording(isPause);
        }

    }

    /*
     * Handle TimerHandler
     * */
    private class TimerHandler extends Handler {
        /**
         * Tick code posted by the timer thread; handled on the main looper, where this handler was
         * created.
         */
        static final int INCREASE_TIMER = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INCREASE_TIMER:


                    // Within the time budget: if the socket is down and a network is present, a
                    // new socket attempt starts (closing the previous one); otherwise the tick
                    // reports a reconnect failure.
                    if (mElapsedTime <= timeoutReconnect) {
                        if (isSocketDisconnected && hasConnection()) {
                            initWebSocket();
                        } else {

                            handlerMainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (rtcConnectionCallback != null) {
                                        rtcConnectionCallback.onReconnectFail();
                                    }

                                }
                            });
                        }

                    } else {

                        // Past the budget, a cycle that hasn't ended is reported as closed and the
                        // timer stops.
                        if (isDisconnected) {

                            handlerMainThread.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (rtcConnectionCallback != null)
                                        rtcConnectionCallback.onConnectionClosed();
                                }
                            });

                            stopTimerReconnect();
                        }
                    }

                    break;
            }
        }
    }
}
