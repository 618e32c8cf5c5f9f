/*
 * Implements RTCClient as a thin front over one VideoCallSession, built in the constructor from
 * the context, the audio-only and audio-processing flags, the client callback and the token. Apart
 * from authSDK, each overridden method first checks the session field. When the session is
 * present, the method forwards its arguments and returns the session's result, except the
 * setEnable methods, which do nothing. When it is absent, the method reports the token_not_valid
 * string and returns false or an empty string. setTimeoutReconnect and releaseResource send that
 * report to the per-call listener's onActionFail; all others send it to
 * rtcClientCallback.onExceptionCallback.
 */
package com.solvevia.mysohavideocallsdk.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvevia.mysohavideocallsdk.R;
import com.solvevia.mysohavideocallsdk.a.VideoCallSession;

public class MshVideoCallManager implements RTCClient {
    private static final String TAG = "MshVideoCallManager";

    private static final int SDK_PERMISSION_ACCEPTED = 1;

    // RtcClient params
    private final boolean isAudioOnly;

    /**
     * Handed to VideoCallSession in initSDK together with the flags, and not read anywhere else in
     * this class.
     */
    private final String token;

    /**
     * These flags and isAudioOnly are final, so they are fixed at construction and reach the
     * session only through initSDK; the setEnable methods below don't change them.
     */
    private final boolean isNoiseSuppressor;

    private final boolean isGainControl;

    private final boolean isEchoCanceller;

    /**
     * Used to build the session, to read the token_not_valid string for every error report and, in
     * hasConnection, to get the ConnectivityManager.
     */
    private Context context;

    // Client info
    private String appKey;

    /**
     * Filled by authSDK through checkSdkAuthentication, together with appKey and playerId; this
     * class doesn't read them after storing them.
     */
    private String secretKey;

    private String playerId;

    /**
     * Receives the token_not_valid message on most null-session paths and is also handed to the
     * session; if it is null those paths report nothing.
     */
    private RTCClientCallback rtcClientCallback;

    /**
     * The single session that every call delegates to; it is created once in the constructor and
     * never reassigned in this class.
     */
    private VideoCallSession mshVideoCall;

    // If click too fast
    private long mLastClickTime;
    private long mCurrentClickTime;
    private long mElapsedTime;
    private long MIN_CLICK_INTERVAL = 1000;

    /**
     * Package-private, so only code in this package can create a manager. Fields are assigned
     * before initSDK because it reads them: if it ran first, the session would get all-false flags
     * and a null context, callback and token.
     */
    MshVideoCallManager(Context context,
                        boolean isAudioOnly,
                        boolean isNoiseSuppressor,
                        boolean isGainControl,
                        boolean isEchoCanceller,
                        String token,
                        RTCClientCallback rtcClientCallback) {

        this.token = token;
        this.context = context;
        this.isAudioOnly = isAudioOnly;
        this.isNoiseSuppressor = isNoiseSuppressor;
        this.isGainControl = isGainControl;
        this.isEchoCanceller = isEchoCanceller;
        this.rtcClientCallback = rtcClientCallback;

        initSDK();
    }

    /**
     * The session constructor takes the token last, after the callback, which differs from the
     * argument order of this class's constructor.
     */
    private void initSDK() {
        this.mshVideoCall = new VideoCallSession(context, isAudioOnly, isNoiseSuppressor, isGainControl, isEchoCanceller, rtcClientCallback, token);
    }

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when there is no default network, which gives false.
     */
    private boolean hasConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Only stores the values: nothing is checked, and none of them is passed to the session.
     */
    private void checkSdkAuthentication(String appKey, String secretKey, String playerId) {
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.playerId = playerId;
    }

    /**
     * Returns the session's answer for peerId. Without a session it reports token_not_valid to
     * rtcClientCallback and returns false, the same value as a disabled track, so the return value
     * alone can't tell the two apart. The callback argument is not used on either path.
     */
    @Override
    public boolean getVideoStateForUser(String peerId, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            return this.mshVideoCall.isVideoEnabled(peerId);
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
        return false;
    }

    /**
     * Same shape as getVideoStateForUser, but it asks isAudioEnabled instead.
     */
    @Override
    public boolean getAudioStateForUser(String peerId, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            return this.mshVideoCall.isAudioEnabled(peerId);
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
        return false;
    }

    /**
     * Unlike most methods here, a missing session is reported to the per-call callback's
     * onActionFail, not to rtcClientCallback; if that callback is null, the failure is dropped.
     */
    @Override
    public void setTimeoutReconnect(int seconds, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            this.mshVideoCall.setTimeoutReconnect(seconds, callback);
        } else {
            if (callback != null) {
                callback.onActionFail(context.getResources().getString(
                        R.string.token_not_valid));
            }
        }
    }

    /**
     * isEnabled and callback are ignored on both paths, so this callback never fires; with no
     * session, only rtcClientCallback hears of it.
     */
    @Override
    public void setEnableNoiseSuppressor(boolean isEnabled, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            // Nothing is applied to an existing session
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * Behaves like setEnableNoiseSuppressor: the arguments are ignored and only the null-session
     * path reports anything.
     */
    @Override
    public void setEnableGainControl(boolean isEnabled, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            // Nothing is applied to an existing session
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * Behaves like setEnableNoiseSuppressor; the echo-canceller flag stays as it was given at
     * construction.
     */
    @Override
    public void setEnableEchoCanceller(boolean isEnabled, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            // Nothing is applied to an existing session
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * Behaves like setEnableNoiseSuppressor: nothing reaches the session and the callback is never
     * called.
     */
    @Override
    public void setEnableSticker(boolean isEnabled, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            // Nothing is applied to an existing session
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * Behaves like setEnableNoiseSuppressor, including the unused callback.
     */
    @Override
    public void setEnableFilter(boolean isEnabled, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            // Nothing is applied to an existing session
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * The three add methods hand the listener straight to the session; without a session the
     * listener is not kept anywhere, and only rtcClientCallback is told.
     */
    @Override
    public void addSessionStateListener(RTCSessionStateCallback sessionStateCallback) {
        if (this.mshVideoCall != null) {
            this.mshVideoCall.addSessionStateListener(sessionStateCallback);
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    @Override
    public void addSessionCallbacksListener(RTCSessionConnectionCallback sessionCallback) {
        if (this.mshVideoCall != null) {
            this.mshVideoCall.addSessionCallbacksListener(sessionCallback);
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    @Override
    public void addVideoTrackCallbacksListener(RTCClientVideoStreamsCallback videoStreamsCallback) {
        if (this.mshVideoCall != null) {
            this.mshVideoCall.addVideoTrackCallbacksListener(videoStreamsCallback);
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * Takes no arguments because the session already holds the context, flags and token from
     * construction.
     */
    @Override
    public void initializeConnection() {
        if (this.mshVideoCall != null) {
            this.mshVideoCall.initializeConnection();
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * The only overridden method without a session check; it can run at any time and just records
     * the credentials.
     */
    @Override
    public void authSDK(String appKey, String secretKey, String playerId) {
        checkSdkAuthentication(appKey, secretKey, playerId);
    }

    /**
     * Like setTimeoutReconnect, reports a missing session through releaseCbk.onActionFail rather
     * than through rtcClientCallback.
     */
    @Override
    public void releaseResource(CallbackListener releaseCbk) {
        if (this.mshVideoCall != null) {
            this.mshVideoCall.releaseResource(releaseCbk);
        } else {
            if (releaseCbk != null){
                releaseCbk.onActionFail(context.getResources().getString(
                        R.string.token_not_valid));
            }
        }
    }

    /**
     * Passes both user ids unchanged; no check for empty or null ids is made here.
     */
    @Override
    public void requestJoinRoom(String myUserId, String withUserId) {
        if (this.mshVideoCall != null) {
            this.mshVideoCall.requestJoinRoom(myUserId, withUserId);
        } else {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        }
    }

    /**
     * Starts from an empty string, so the null-session path returns "" rather than null; with a
     * session, the session's value is returned as is.
     */
    @Override
    public String getCurrentRoomId() {
        String currentRoomId = "";
        if (this.mshVideoCall == null) {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        } else {
            currentRoomId = this.mshVideoCall.getCurrentRoomId();
        }
        return currentRoomId;
    }

    /**
     * Returns false both when the session reports failure and when there is no session; only
     * rtcClientCallback tells the two cases apart.
     */
    @Override
    public boolean startVideoCall() {
        boolean isSuccess = false;
        if (this.mshVideoCall == null) {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        } else {
            isSuccess = this.mshVideoCall.startVideoCall();
        }
        return isSuccess;
    }

    @Override
    public void stopVideoCall() {
        if (this.mshVideoCall == null) {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        } else {
            mshVideoCall.stopVideoCall();
        }
    }

    /**
     * With no session, the RTCCameraStateCallback gets nothing; only rtcClientCallback is told.
     */
    @Override
    public void switchCamera(RTCCameraStateCallback callback) {
        if (this.mshVideoCall == null) {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        } else {
            // Switch Camera
            mshVideoCall.switchCamera(callback);
        }
    }

    /**
     * The per-call callback is only passed to the session; the null-session error skips it and
     * goes to rtcClientCallback.
     */
    @Override
    public void setVideoStateForUser(String toUserId, boolean isEnabled, CallbackListener callback) {
        if (this.mshVideoCall == null) {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        } else {
            mshVideoCall.setVideoStateForUser(toUserId, isEnabled, callback);
        }
    }

    /**
     * Same routing as setVideoStateForUser: the callback is used only when a session exists.
     */
    @Override
    public void setAudioStateForUser(String toUserId, boolean isEnabled, CallbackListener callback) {
        if (this.mshVideoCall == null) {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        } else {
            mshVideoCall.setAudioStateForUser(toUserId, isEnabled, callback);
        }
    }

    /**
     * The early return stops the error report below from also running after a successful forward.
     */
    @Override
    public void setVideoQuality(VideoQuality videoQuality, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            mshVideoCall.setVideoQuality(videoQuality, callback);
            return;
        }
        if (rtcClientCallback != null)
            rtcClientCallback.onExceptionCallback(context.getResources().getString(
                    R.string.token_not_valid));
    }

    /**
     * Same routing as setVideoStateForUser: the callback reaches only the session, and errors go
     * to rtcClientCallback.
     */
    @Override
    public void setVideoCodec(VideoCodec videoCodec, CallbackListener callback) {
        if (this.mshVideoCall == null) {
            if (rtcClientCallback != null)
                rtcClientCallback.onExceptionCallback(context.getResources().getString(
                        R.string.token_not_valid));
        } else {
            // Change Video Codec
            mshVideoCall.setVideoCodec(videoCodec, callback);
        }
    }

    /**
     * Uses the same early-return pattern as setVideoQuality, so the error report runs only when
     * there is no session.
     */
    @Override
    public void setVideoBandwidth(VideoBandwidth videoBandwidth, CallbackListener callback) {
        if (this.mshVideoCall != null) {
            mshVideoCall.setVideoBandwidth(videoBandwidth, callback);
            return;
        }
        if (rtcClientCallback != null)
            rtcClientCallback.onExceptionCallback(context.getResources().getString(
                    R.string.token_not_valid));
    }

}
