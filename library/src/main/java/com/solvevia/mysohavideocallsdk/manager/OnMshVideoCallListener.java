/*
 * Callback contract receiving integer event codes, optionally with message text.
 */
package com.solvevia.mysohavideocallsdk.manager;

public interface OnMshVideoCallListener {
    void onSDKListener(int mshCallback, String message);
    void onSecureSDKListener(int mshCallback);
}
