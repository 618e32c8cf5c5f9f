/*
 * Declares the call manager's operations: authentication, joining a room, starting and stopping a
 * call, and toggling local and remote camera and microphone, plus access to video renderers. The
 * nested Builder collects a context, an audio-only flag and a listener, then checks them before
 * constructing MshVideoCallManagerImpl.
 */
package com.solvevia.mysohavideocallsdk.manager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solvevia.mysohavideocallsdk.view.MshViewRenderer;

import java.util.ArrayList;

public interface IMshVideoCallManager {
    void authSDK(String serverUrl, String jwt,  String refreshToken);
    boolean setLocalMicroEnable(boolean enable);
    boolean setLocalCameraEnable(boolean open);
    void releaseResource();
    void requestJoinRoom(String roomId, String userId);
    String getCurrentRoomId();
    boolean startVideoCall();
    void stopVideoCall();
    void switchCamera();
    ArrayList<MshViewRenderer> getRemoteCameraViewList();
    void setRemoteCameraEnable(String userId, boolean open);
    void setRemoteMicroEnable(String userId, boolean open);

    MshViewRenderer getLocalCameraView();
    class Builder{
        private Context context;
        /**
         * Stays false unless setAudioOnly is called before build.
         */
        private boolean audioOnly;
        private OnMshVideoCallListener listener;
        public Builder(Context context){
            this.context = context;
        }

        public Builder setAudioOnly(@NonNull boolean audioOnly){
            this.audioOnly = audioOnly;
            return this;
        }

        /**
         * Setters return this so calls can chain before build.
         */
        public Builder setListener(@NonNull OnMshVideoCallListener listener){
            this.listener = listener;
            return this;
        }

        /**
         * Context is checked before listener, so with both missing the context error is thrown;
         * each successful call constructs a new manager.
         */
        public MshVideoCallManagerImpl build(){
            if(context != null){
                if(listener != null){
                    return new MshVideoCallManagerImpl(context, audioOnly, listener);
                }else{
                    throw new IllegalStateException("Listener should not be null");
                }
            }else{
                throw new IllegalStateException("Context should not be null");
            }
        }
    }
}
