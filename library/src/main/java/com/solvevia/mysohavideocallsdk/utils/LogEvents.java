/*
 * Integer constants naming SDK event outcomes, from setup and authentication to room, media and
 * call events. Most outcome pairs share a magnitude, with success positive and failure negative,
 * e.g. MSH_CONNECTION_SUCCESS 1004 against MSH_CONNECTION_FAIL -1004.
 */
package com.solvevia.mysohavideocallsdk.utils;

public class LogEvents {
    /**
     * Values under 1000 in magnitude cover setup, permission, network and authentication cases;
     * 1000 and up cover room, media and call events.
     */
    public static final int MSH_SDK_HAS_NOT_BEEN_INITIATED = -5;
    public static final int MSH_UNEXPECTED_BEHAVIOUR = -7;
    public static final int MSH_PERMISSION_NOT_GRANTED = -12;
    /**
     * 50 and -50 pair up, but 51 is positive without meaning success, so a positive sign alone
     * does not mark success.
     */
    public static final int MSH_AUTHENTICATION_SUCCESS = 50;
    public static final int MSH_AUTHENTICATION_FAIL = -50;
    public static final int MSH_AUTHENTICATION_IN_PROGRESS = 51;
    public static final int MSH_SECURE_SDK_BAD_PARAMETER = -52;
    public static final int MSH_NO_NETWORK_CONNECTION = -53;
    public static final int MSH_AUTHENTICATION_404 = -54;
    /**
     * 1000 to 1003 are participant events and have no negative counterpart.
     */
    public static final int MSH_USER_JOIN = 1000;
    public static final int MSH_USER_MEDIA_ADD = 1001;
    public static final int MSH_USER_MEDIA_REMOVE = 1002;
    public static final int MSH_USER_LEAVE = 1003;
    public static final int MSH_CONNECTION_SUCCESS = 1004;
    public static final int MSH_CONNECTION_FAIL = -1004;
    public static final int MSH_JOIN_ROOM_SUCCESS = 1005;
    public static final int MSH_JOIN_ROOM_FAIL = -1005;
    public static final int MSH_STOP_CALL_SUCCESS = 1006;
    public static final int MSH_STOP_CALL_FAIL = -1006;
    public static final int MSH_START_CALL_SUCCESS = 1007;
    public static final int MSH_START_CALL_FAIL = -1007;
    public static final int MSH_SWITCH_CAMERA_SUCCESS = 1008;
    public static final int MSH_SWITCH_CAMERA_FAIL = -1008;
    /**
     * -1009 has no positive partner; it sits between the 1008 and 1010 pairs.
     */
    public static final int MSH_INPUT_BAD_PARAMETER = -1009;
    public static final int MSH_SET_REMOTE_CAMERA_ENABLE_SUCCESS = 1010;
    public static final int MSH_SET_REMOTE_CAMERA_ENABLE_FAIL = -1010;
    public static final int MSH_SET_REMOTE_MICRO_ENABLE_SUCCESS = 1011;
    public static final int MSH_SET_REMOTE_MICRO_ENABLE_FAIL = -1011;
    public static final int MSH_SET_LOCAL_MICRO_ENABLE_SUCCESS = 1012;
    public static final int MSH_SET_LOCAL_MICRO_ENABLE_FAIL = -1012;
    public static final int MSH_SET_LOCAL_CAMERA_ENABLE_SUCCESS = 1013;
    public static final int MSH_SET_LOCAL_CAMERA_ENABLE_FAIL = -1013;
    /**
     * 1014 has no failure code, and -1015 and -1016 have no success code.
     */
    public static final int MSH_RELEASE_SUCCESS = 1014;
    public static final int MSH_CONNECTION_LOST = -1015;
    public static final int MSH_CONNECTION_CLOSED = -1016;
}
