package com.solvevia.mysohavideocallsdk.manager;

/**
 * Local and per-user video changes report through separate Done/Error pairs.
 */
public interface RTCVideoStateCallback {
    void onSetLocalStateDone();
    void onSetLocalStateError(int errorCode);

    void onSetUserStateDone();
    void onSetUserStateError(int errorCode);
}
