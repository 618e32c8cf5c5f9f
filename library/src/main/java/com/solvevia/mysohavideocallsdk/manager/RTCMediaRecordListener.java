/*
 * Receives recording events: start, stop, an error message, or running out of capacity.
 */
package com.solvevia.mysohavideocallsdk.manager;

public interface RTCMediaRecordListener {
    /***
     * When recording starts
     */
    void onRecordingStart();
    void onRecordingStop();
    void onRecordingError(String message);
    void onRecordingOutOfCapacity();
}
