/*
 * Extends the WebRTC SurfaceViewRenderer so that a video view also carries its user's id and
 * display name, plus two flags for whether that user has audio and video.
 */
package com.solvevia.mysohavideocallsdk.view;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.SurfaceViewRenderer;

public class RTCViewRenderer extends SurfaceViewRenderer {

    private String idUser;

    private String displayName;

    /**
     * Both flags start false and change only through their setters, and nothing in this class
     * links them to actual tracks.
     */
    private boolean isHaveAudio;

    private boolean isHaveVideo;

    public RTCViewRenderer(Context context, String idUser, String displayName) {
        super(context);
        this.idUser = idUser;
        this.displayName = displayName;
    }

    /**
     * This constructor and the next leave idUser and displayName null until their setters run.
     */
    public RTCViewRenderer(Context context) {
        super(context);
    }

    public RTCViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHaveAudio() {
        return isHaveAudio;
    }

    public void setHaveAudio(boolean haveAudio) {
        isHaveAudio = haveAudio;
    }

    public boolean isHaveVideo() {
        return isHaveVideo;
    }

    public void setHaveVideo(boolean haveVideo) {
        isHaveVideo = haveVideo;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
