/*
 * Builds the browser invitation link and the WebSocket server addresses, either as plain strings
 * or as a URI. The room id, uid, token and user id are inserted with String.format under
 * Locale.US, and each server address is passed to the Log wrapper.
 */
package com.solvevia.mysohavideocallsdk.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Builds invitation links and server urls.
 */

public class UrlFactory {

    private static final String TAG = UrlFactory.class.getSimpleName();
    private static final String HOSTNAME = "dev-rtc.example";
    private static final String HOSTNAME_PRO = "ovc.example";
    private static final String HOSTNAME_DEV = "dev-tunnel.example";
    private static final int PORT = 4443;

    public static String getInvitationLink(String roomId, boolean forceH264, boolean forceVP9) {
        String url = String.format(Locale.US, "https://%s/?room=%s", HOSTNAME, roomId);
        // The else-if gives forceH264 priority: with both flags true, only "&forceH264=true" is
        // appended, and with both false the link ends at the room id.
        if (forceH264) {
            url += "&forceH264=true";
        } else if (forceVP9) {
            url += "&forceVP9=true";
        }
        return url;
    }

    public static String getServerUrl(
            String uid, String token, boolean forceH264, boolean forceVP9) {
        String url = String.format(Locale.US, "wss://%s/ws?uid=%s&token=%s", HOSTNAME, uid, token);

        Log.d(TAG, "Url: " + url);
        return url;
    }

    public static String getServerUrl(
            String uid, String token, boolean forceH264, boolean forceVP9, String serverUrl, String userId) {
        // This overload puts the caller's serverUrl in place of HOSTNAME and adds app_id and
        // user_id after the token.
        String url = String.format(Locale.US, "wss://%s/ws?uid=%s&token=%s&app_id=123&user_id=%s", serverUrl, uid, token,userId);

        Log.d(TAG, "Url: " + url);
        return url;
    }

    public static URI getServerUrl(){
        URI url = null;
        try {
            // If this literal failed to parse, the catch would only print the stack trace, and the
            // method would then log and return null.
            url = new URI("wss://dev-rtc.example/v1/ws");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Url: " + url);
        return url;
    }
}
