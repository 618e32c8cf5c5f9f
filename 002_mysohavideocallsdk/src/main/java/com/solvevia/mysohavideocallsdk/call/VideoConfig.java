/*
 * Holds fixed local video capture settings: the constructor sets 1280 by 720 pixels at 30 frames
 * per second, and only getters expose them.
 */
package com.solvevia.mysohavideocallsdk.call;

public class VideoConfig {
    private int width;
    private int height;
    private int frameRate;

    public VideoConfig() {
        width = 1280;
        height = 720;
        frameRate = 30;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
