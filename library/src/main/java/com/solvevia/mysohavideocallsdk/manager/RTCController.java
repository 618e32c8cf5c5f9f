package com.solvevia.mysohavideocallsdk.manager;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Public SDK API. Its error codes go to onException or onFail. MshVideoCallManager reports
 * ERROR_CODE_FORBIDDEN when a call arrives before successful init.
 */
public interface RTCController {
    int ERROR_CODE_PERMISSION = 1;
    int ERROR_CODE_BAD_PARAMS = 2;
    int ERROR_CODE_FORBIDDEN = 403;
    int ERROR_CODE_NOT_FOUND = 404;

    /***
     * VP8, VP9, H264
     */
    enum VideoCodec {
        VP8, VP9, H264
    }

    enum VideoQuality {
        VIDEO_Q_VGA, VIDEO_VGA, VIDEO_SHD, VIDEO_HD, VIDEO_FHD
    }

    enum VideoBandwidth {
        VIDEO_BW_256, VIDEO_BW_512, VIDEO_BW_768, VIDEO_BW_1024
    }

    /**
     * Context and listener are required: build throws IllegalStateException without them. Unset
     * booleans default to false.
     */
    class Builder {
        private Context context;
        private boolean isAudioOnly;
        private boolean isNoiseSuppressor;
        private boolean isGainControl;
        private boolean isEchoCanceller;
        private String token;
        private RTCBuilderCallback listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioOnly(@NonNull boolean isAudioOnly) {
            this.isAudioOnly = isAudioOnly;
            return this;
        }

        public Builder setEnableNoiseSuppressor(@NonNull boolean isNoiseSuppressor) {
            this.isNoiseSuppressor = isNoiseSuppressor;
            return this;
        }

        /**
         * The token is not checked at build time. If it is never set, it reaches MshVideoCall as
         * null.
         */
        public Builder setToken(@NonNull String token) {
            this.token = token;
            return this;
        }

        /**
         * Listener for build success/failure
         * @see RTCBuilderCallback
         */
        public Builder setListener(@NonNull RTCBuilderCallback listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Start building new {@link MshVideoCallManager} instance
         */
        public MshVideoCallManager build() {
            if (context == null) {
                throw new IllegalStateException("Context should not be null");
            }
            if (listener == null) {
                throw new IllegalStateException("Listener should not be null");
            }
            // Every build creates a new manager, and each manager creates its own call object, so
            // building twice gives two independent instances.
            return new MshVideoCallManager(context, isAudioOnly, isNoiseSuppressor, isGainControl, isEchoCanceller, token, listener);
        }
    }

    /***
     * Set the reconnect timeout
     * @param timeout reconnect timeout
     */
    void setTimeoutReconnect(int timeout);

    /***
     * Listener for Session changes. Called when a new users join/leave a room
     * @param rtcSessionUserListener RTCSessionUserCallback
     */
    void addSessionStateListener(RTCSessionUserCallback rtcSessionUserListener);

    /***
     * Listener for session callbacks
     * @param rtcConnectionCallback RTCConnectionCallback
     */
    void addSessionCallbacksListener(RTCConnectionCallback rtcConnectionCallback);

    /***
     * Listener for media stream callbacks
     * @param rtcMediaStreamsCallback RTCMediaStreamsCallback
     */
    void addMediaStreamCallbacksListener(RTCMediaStreamsCallback rtcMediaStreamsCallback);

    /**
     * Function call to initializeConnection signaling, with dataInitialize given in the build constructor
     */
    void initializeConnection();

    /**
     * Function calls used to overwrite the default client URL
     * @param uri: address that replaces the default
     */
    void initializeConnection(String uri);

    /***
     * Get current local microphone status
     * @return ON: true
     *         OFF: false
     */
    boolean getLocalAudioState();


    /***
     * On/Off local microphone status
     * @param isTurnOn:  ON - true; OFF - false
     */
    void setLocalAudioState(boolean isTurnOn, RTCAudioStateCallback rtcAudioStateCallback);


    /***
     *  on/off speaker
     * @param on ON - true; OFF - false
     */
    void setSpeaker(boolean on);


    /**
     * Function call to record
     * @param videoPath:       String
     * @param fileName:       String
     * @param audioRecordListenerObj: RTCMediaRecordListener
     * @see RTCMediaRecordListener
     */
    void setAudioRecord(String videoPath, String fileName,
                        RTCMediaRecordListener audioRecordListenerObj);

    /**
     * Function call to set the update interval
     * @param interval:       interval
     */
    void setTimeoutInterval(int interval);

    /**
     * Function calls to find out how much memory the recording file actually took
     * @return current file size
     */
    long getCurrentFileSize();

    /**
     * Function call to get disk space available on the device
     * @return available disk size
     */
    long getAvailableDiskSize();


    /***
     * Call when you want to pause recording
      */
    void setPauseRecording(boolean isPause);

    /**
     * Function call to authenticate
     * @param appKey:    String
     * @param secretKey: String
     * @param playerId:  String
     */
    void authSDK(String appKey, String secretKey, String playerId);

    /***
     * Function calls to release all resources in SDK
     */
    void releaseResource(RTCResultCallback rtcResultCallback);

    /***
     * Function call to join room
     */
    void requestJoinRoom(String roomId, String displayName);

    /***
     * Get current ID room
     * @return ID room
     */
    String getCurrentRoomId();

    /***
     * Function call to start call
     */
    boolean startCall();

    /***
     * Function call to stop call
     */
    void stopCall();

    /**
     * On/Off microphone of any user in room
     * @param userId  user whose microphone is changed
     * @param isOnOff ON - true; OFF - false
     */
    void setUserAudioState(String userId, boolean isOnOff, RTCAudioStateCallback rtcAudioStateCallback);
}
