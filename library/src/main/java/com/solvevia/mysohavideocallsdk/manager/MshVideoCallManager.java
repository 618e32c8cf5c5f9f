/*
 * The manager owns one MshVideoCall, created in the constructor from the audio flags, token and
 * builder callback, and forwards the call operations to it. Two gates are used: most methods need
 * the call object to exist and report init success, while getCurrentRoomId, startCall and
 * setUserAudioState need only a non-null object. Rejections go to the builder callback, except in
 * releaseResource, which reports to the callback it is given. authSDK only stores the credentials
 * in fields and does not touch the call object.
 */
package com.solvevia.mysohavideocallsdk.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvevia.mysohavideocallsdk.core.MshVideoCall;

/**
 * Facade over MshVideoCall. Most calls require init success. Otherwise they do nothing, report
 * ERROR_CODE_FORBIDDEN through the builder callback, and getters return false, 0 or an empty
 * string.
 */
public class MshVideoCallManager implements RTCController {
    private static final String TAG = MshVideoCallManager.class.getSimpleName();
    /**
     * Assigned once in initSDK during construction and not replaced afterwards, so every method
     * works against the same call object.
     */
    private MshVideoCall mshVideoCall;
    private Context context;
    private String appKey;
    private String secretKey;
    private String playerId;
    private static final int SDK_PERMISSION_ACCEPTED = 1;
    /**
     * These audio options are captured once and passed unchanged to MshVideoCall, so changing them
     * needs a new manager.
     */
    private final boolean isAudioOnly;
    private final boolean isNoiseSuppressor;
    private final boolean isGainControl;
    private final boolean isEchoCanceller;
    /**
     * The token goes to MshVideoCall only at construction; nothing here passes it on again later.
     */
    private final String token;

    /**
     * This builder callback receives ERROR_CODE_FORBIDDEN for rejected calls. It may be null, and
     * then a rejected call is dropped with no signal at all.
     */
    private RTCBuilderCallback rtcBuilderCallback;
    private long mLastClickTime;
    private long mCurrentClickTime;
    private long mElapsedTime;
    private long MIN_CLICK_INTERVAL = 1000;//1s

    /**
     * Package-private, so it is built through RTCController.Builder. It runs initSDK immediately,
     * so the call object exists once construction returns.
     */
    MshVideoCallManager(Context context, boolean isAudioOnly, boolean isEnableNoiseSuppressor, boolean isGainControl, boolean isEchoCanceller,
                        String token, RTCBuilderCallback rtcBuilderCallback) {
        this.token = token;
        this.context = context;
        this.isAudioOnly = isAudioOnly;
        this.isNoiseSuppressor = isEnableNoiseSuppressor;
        this.isGainControl = isGainControl;
        this.isEchoCanceller = isEchoCanceller;
        this.rtcBuilderCallback = rtcBuilderCallback;
        // This must stay the last step, because initSDK reads context, the flags, the callback and
        // the token; called earlier, it would hand nulls and false defaults to MshVideoCall.
        initSDK();
    }

    /***
     * init sdk
     * */
    private void initSDK() {
        // The init result is not checked here; each API call checks it later through isInitSucces.
        mshVideoCall = new MshVideoCall(context, isAudioOnly, isNoiseSuppressor, isGainControl, isEchoCanceller, rtcBuilderCallback, token);

    }

    /**
     * Returns true only when an active network exists and reports connected. A missing network
     * counts as no connection.
     */
    private boolean hasConnection() {
        // The service is looked up on every call, not cached, so the answer reflects the network
        // state at the moment of asking.
        ConnectivityManager cm =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Only records the keys and player id. Nothing here validates them.
     */
    private void checkSdkAuthentication(final String appKey, final String secretKey, String playerId) {
        // The values are stored as given, with no null or empty check, and they overwrite any
        // earlier authSDK values.
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.playerId = playerId;
    }


    // API

    @Override
    public void setTimeoutReconnect(int time) {
       // The time is passed through unchecked; its unit and valid range are left to MshVideoCall.
       if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
           this.mshVideoCall.setTimeoutReconnect(time);
       }
       else if(rtcBuilderCallback != null) {
           rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
       }
    }

    @Override
    public void addSessionStateListener(RTCSessionUserCallback rtcSessionUserListener) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // A listener added before init succeeds is not queued for later. It is dropped, and
            // the caller must add it again after init.
            this.mshVideoCall.addSessionStateListener(rtcSessionUserListener);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void addSessionCallbacksListener(RTCConnectionCallback rtcCallbacksListener) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // The same rule applies here: a rejected listener is never registered and never
            // receives connection callbacks.
            this.mshVideoCall.addSessionCallbacksListener(rtcCallbacksListener);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void addMediaStreamCallbacksListener(RTCMediaStreamsCallback rtcMediaStreamsCallback) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // A rejected media stream listener is likewise discarded rather than held until init
            // succeeds.
            this.mshVideoCall.addMediaStreamCallbacksListener(rtcMediaStreamsCallback);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void initializeConnection() {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // With init not yet successful, no connection attempt starts, and the only sign of
            // this is the builder callback error.
            this.mshVideoCall.initializeConnection();
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void initializeConnection(String uri) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // This uses the same gate as the no-argument overload. The uri is forwarded without
            // checks, so a null or empty value reaches MshVideoCall as it is.
            this.mshVideoCall.initializeConnection(uri);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    /**
     * A false result is ambiguous: it also comes back when init has not succeeded.
     */
    @Override
    public boolean getLocalAudioState() {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            return this.mshVideoCall.getLocalAudioState();
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
        return false;
    }

    @Override
    public void setLocalAudioState(boolean isOnOff, RTCAudioStateCallback rtcAudioStateCallback) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // If the call is rejected, rtcAudioStateCallback is never invoked; the error goes to
            // the builder callback instead, so the caller must watch both.
            this.mshVideoCall.setLocalAudioState(isOnOff, rtcAudioStateCallback);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }



    @Override
    public void setSpeaker(final boolean on) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // The speaker flag is forwarded as given; a rejected call leaves the speaker routing
            // untouched.
            this.mshVideoCall.setSpeaker(on);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void setAudioRecord(String pathRecord, String fileName, RTCMediaRecordListener audioRecordListenerObj) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // The path, file name and listener are forwarded unchecked. On rejection the record
            // listener is never told, only the builder callback.
            this.mshVideoCall.setAudioRecord(pathRecord, fileName, audioRecordListenerObj);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void setTimeoutInterval(int time) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // This is a separate setting from setTimeoutReconnect, though both are gated and
            // forwarded the same way.
            this.mshVideoCall.setTimeoutInterval(time);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }


    /**
     * Zero is also returned when init has not succeeded, so it cannot be told apart from an empty
     * file.
     */
    @Override
    public long getCurrentFileSize() {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            return this.mshVideoCall.getCurrentFileSize();
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
        return 0L;
    }

    @Override
    public long getAvailableDiskSize() {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            return this.mshVideoCall.getAvailableDiskSize();
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
        // A rejected call returns 0, which looks the same as a disk with no free space.
        return 0L;
    }

    @Override
    public void setPauseRecording(boolean isPause) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // A rejected pause or resume leaves the recording state as it was, and the caller
            // learns this only through the builder callback.
            this.mshVideoCall.setPauseRecording(isPause);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void authSDK(String appKey, String secretKey, String playerId) {
        // Calling this neither changes the init state nor affects the gates checked by the other
        // methods.
        checkSdkAuthentication(appKey, secretKey, playerId);
    }

    /**
     * Failure is reported to the passed callback, not the builder callback. A null callback gets
     * no signal at all.
     */
    @Override
    public void releaseResource(RTCResultCallback rtcResultCallback) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // The caller's callback is handed to MshVideoCall for the result. The field is not
            // cleared afterwards, so later calls still see the same call object.
            this.mshVideoCall.release(rtcResultCallback);
        }
        else {
            if(rtcResultCallback != null) {
                rtcResultCallback.onFail(RTCController.ERROR_CODE_FORBIDDEN);
            }
        }
    }

    @Override
    public void requestJoinRoom(String roomId, String displayName) {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // The room id and display name are forwarded unchecked; the room id later comes back
            // through getCurrentRoomId.
            this.mshVideoCall.requestJoinRoom(roomId, displayName);
        }
        else if (rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public String getCurrentRoomId() {
        // This needs only a non-null call object, not init success, so it can run before init
        // completes.
        if(mshVideoCall != null) {
            return this.mshVideoCall.getCurrentRoomId();
        }
        else if (rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
        return "";
    }

    @Override
    public boolean startCall() {
        // Uses the same looser check as getCurrentRoomId. It returns false without a callback only
        // when the call object itself starts nothing.
        if(mshVideoCall != null) {
            // The call maps to startVideoCall, and its boolean is returned directly to the caller.
            return this.mshVideoCall.startVideoCall();
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
        return false;
    }

    @Override
    public void stopCall() {
        if(mshVideoCall != null && mshVideoCall.isInitSucces()) {
            // stopVideoCall is reached only through the stricter gate, while startCall uses the
            // looser one.
            this.mshVideoCall.stopVideoCall();
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }

    @Override
    public void setUserAudioState(String userId, boolean isOnOff, RTCAudioStateCallback rtcAudioStateCallback) {
        // This also skips the init-success check that most other methods apply.
        if(mshVideoCall != null) {
            // The user id and rtcAudioStateCallback are handed on as they are; when the call is
            // rejected, that callback is not called.
            this.mshVideoCall.setAudioStateForUser(userId, isOnOff, rtcAudioStateCallback);
        }
        else if(rtcBuilderCallback != null) {
            rtcBuilderCallback.onException(RTCController.ERROR_CODE_FORBIDDEN);
        }
    }
}
