/*
 * Shared constants for the room signaling layer: request method names, JSON keys for options,
 * session descriptions and ICE candidates, peer and stream event names, and video resolution,
 * codec and bandwidth choices with their defaults. It also holds timing values for stats and
 * reconnecting. Each default is an alias of another constant, so editing the aliased value also
 * moves the default.
 */
package com.solvevia.mysohavideocallsdk.utils;

/**
 * Constants for request methods, video codecs, video bandwidth and message params.
 * Include default codec and bandwidth
 */

public class MshConstants {
    // Request method
    public static final String RTC_TARGET_CHANNEL = "rtcstats1.example";
    /**
     * Method names are lower case, and the UN_ constants map to the single words unpublish and
     * unsubscribe, with no underscore.
     */
    public static final String REQUEST_METHOD_JOIN = "join";
    public static final String REQUEST_METHOD_TRICKLE = "trickle";
    public static final String REQUEST_METHOD_PUBLISH = "publish";
    public static final String REQUEST_METHOD_UN_PUBLISH = "unpublish";
    public static final String REQUEST_METHOD_SUBSCRIBE = "subscribe";
    public static final String REQUEST_METHOD_UN_SUBSCRIBE = "unsubscribe";
    public static final String REQUEST_METHOD_LEAVE = "leave";


    // Video
    public static final String VIDEO_FHD = "fhd";   // full hd videos - 1080p
    public static final String VIDEO_HD = "hd";     // hd videos - 720p
    public static final String VIDEO_SHD = "shd";   // shd videos
    public static final String VIDEO_VGA = "vga";   // standard vga videos - 480p
    public static final String VIDEO_Q_VGA = "qvga";// qvga videos - 240p
    /**
     * VIDEO_DEFAULT resolves to "vga" because it aliases VIDEO_VGA, so changing VIDEO_VGA's string
     * changes the default with it.
     */
    public static final String VIDEO_DEFAULT = VIDEO_VGA;

    // Video codec
    public static final String CODEC_VP8 = "vp8";
    public static final String CODEC_VP9 = "vp9";

    public static final String CODEC_H264 = "h264";
    /**
     * CODEC_DEFAULT aliases the VP9 constant, so it evaluates to "vp9" rather than to either of
     * the other two codecs.
     */
    public static final String CODEC_DEFAULT = CODEC_VP9;

    // bandwidth option
    public static final int VIDEO_BANDWIDTH_1024 = 1024;
    public static final int VIDEO_BANDWIDTH_768 = 768;
    public static final int VIDEO_BANDWIDTH_512 = 512;
    public static final int VIDEO_BANDWIDTH_256 = 256;
    /**
     * Bandwidth options are plain ints with no unit given in the code, and the default aliases
     * 512, the second lowest of the four steps from 256 to 1024.
     */
    public static final int VIDEO_BANDWIDTH_DEFAULT = VIDEO_BANDWIDTH_512;

    /* Json option properties */
    public static final String JSON_OPTION_AUDIO = "audio";
    public static final String JSON_OPTION_VIDEO = "video";
    public static final String JSON_OPTION_SCREEN_CAST = "screen";
    public static final String JSON_OPTION_CODEC = "codec";
    public static final String JSON_OPTION_BANDWIDTH = "bandwidth";
    public static final String JSON_OPTION_RESOLUTION = "resolution";

    // Json session description
    public static final String JSON_SESSION_SDP = "sdp";
    public static final String JSON_SESSION_TYPE = "type";

    // Room params name
    public static final String PARAM_RID = "rid";
    public static final String PARAM_JSEP = "jsep";
    public static final String PARAM_JOPTION = "options";
    public static final String PARAM_ID = "id";
    public static final String PARAM_MID = "mid";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_UID = "uid";
    public static final String PARAM_INFO = "info";
    public static final String PARAM_SID = "sid";
    public static final String PARAM_NID = "nid";
    public static final String PARAM_PARAM = "param";

    /**
     * PARAM_OFFER has the same value, "offer", as REQUEST_METHOD_OFFER, so the two cannot be told
     * apart by string value alone.
     */
    public static final String PARAM_OFFER = "offer";
    /**
     * These keys keep the exact capitalisation of the WebRTC offer constraint names, unlike the
     * lower-case keys above.
     */
    public static final String PARAM_OFFER_AUDIO = "OfferToReceiveAudio";
    public static final String PARAM_OFFER_VIDEO = "OfferToReceiveVideo";

    public static final String EMPTY = "";

    // Peer event
    public static final String PEER_JOIN = "peer-join";
    public static final String PEER_LEAVE = "peer-leave";
    public static final String PEER_DISCONNECTED = "peer-disconnected";

    // Stream event
    public static final String STREAM_ADD = "stream-add";
    public static final String STREAM_REMOVE = "stream-remove";

    // Custom message request id
    public static final int ID_REQUEST_REJOIN = 2511;
    public static final int ID_REQUEST_REPUBLISH = 2512;

    /* Jsoncodec message property */
    public static final String PARAM_CANDIDATE = "candidate";
    public static final String PARAM_SDP_MID = "sdpMid";
    public static final String PARAM_SDP_M_LINE_INDEX = "sdpMLineIndex";
    public static final String PARAM_USERNAME_FRAGMENT = "usernameFragment";


    /////////////////// Session description
    public static final String PARAM_TARGET = "target";

    public static final String REQUEST_METHOD_OFFER = "offer";
    public static final String PARAM_DESC = "desc";

    public static final String REQUEST_METHOD_ANSWER = "answer";

    //////////////// Message for methods
    /* Global method */
    public static final String METHOD_PEER_LIST = "peer-list";

    /* Token for connecting to the server */
    public static final String PARAM_TOKEN = "token";
    public static final String PLATFORM_MOBILE = "mobile";
    public static final String PLATFORM_OS ="Android";

    /**
     * Interval for collecting stats
     */
    public static final long STATS_INTERVAL_MS = 5000;

    /**
     * The reconnect timeout value is 23 times the reconnect interval value (23000 / 1000). Their
     * names state no unit, unlike STATS_INTERVAL_MS, whose 5000 milliseconds is 5 seconds.
     */
    public static final int DEFAULT_TIMEOUT_RECONNECT = 23000;
    public static final int DEFAULT_RECONNECT_INTERVAL = 1000;
}
