/*
 * Holds the local video settings: the constructor sets a 1280 by 720 pixel capture at 30 frames
 * per second; the resolution name, codec and bandwidth are stored as they are set.
 */
package com.solvevia.mysohavideocallsdk.core;

public class MshConfiguration {
    private int width;
    private int height;
    private int frameRate;
    private String videoResolution;
    private String videoCodec;
    private int videoBandwidth;

    public MshConfiguration() {
        width = 1280;
        height = 720;
        frameRate = 30;
    }

    public int getVideoCaptureWidth() {
        return width;
    }

    public int getVideoCaptureHeight() {
        return height;
    }

    public int getVideoCaptureFps() {
        return frameRate;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setVideoBandwidth(int videoBandwidth) {
        this.videoBandwidth = videoBandwidth;
    }
}
