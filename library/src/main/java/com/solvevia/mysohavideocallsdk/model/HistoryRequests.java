/*
 * Mutable holder for one request record: an int id, six strings and three JSONObject payloads. The
 * constructor stores every argument unchanged and writes a debug log line. After that each field
 * has a plain getter and setter, with no validation, copying or synchronization anywhere.
 */
package com.solvevia.mysohavideocallsdk.model;

import com.solvevia.mysohavideocallsdk.utils.Log;

import org.json.JSONObject;

public class HistoryRequests {
    /**
     * Simple class name, used as the log tag and returned by the static getTAG.
     */
    private static final String TAG = HistoryRequests.class.getSimpleName();
    private int idRequest;
    private String methodRequest;
    private String midRequest;
    private String roomIdRequest;
    private String usernameRequest;
    private String sidRequest;
    private String uidRequest;
    /**
     * The three JSON payloads are kept by reference as passed, and the getters return those same
     * objects, so edits made through either side are shared.
     */
    private JSONObject jsonInfo;
    private JSONObject jsonJsep;
    private JSONObject jsonOption;

    public static String getTAG() {
        return TAG;
    }

    public String getUidRequest() {
        return uidRequest;
    }

    public void setUidRequest(String uidRequest) {
        this.uidRequest = uidRequest;
    }

    public JSONObject getJsonInfo() {
        return jsonInfo;
    }

    public void setJsonInfo(JSONObject jsonInfo) {
        this.jsonInfo = jsonInfo;
    }

    public JSONObject getJsonJsep() {
        return jsonJsep;
    }

    public void setJsonJsep(JSONObject jsonJsep) {
        this.jsonJsep = jsonJsep;
    }

    public JSONObject getJsonOption() {
        return jsonOption;
    }

    public void setJsonOption(JSONObject jsonOption) {
        this.jsonOption = jsonOption;
    }

    /**
     * Takes all ten values by position; the six String parameters share one type, so passing them
     * in the wrong order still compiles. Null arguments are stored as given.
     */
    public HistoryRequests(int idRequest, String methodRequest,
                           String midRequest, String roomIdRequest, String usernameRequest,
                           String sidRequest, String uidRequest, JSONObject jsonInfo,
                           JSONObject jsonJsep, JSONObject jsonOption) {
        this.idRequest = idRequest;
        this.methodRequest = methodRequest;
        this.midRequest = midRequest;
        this.roomIdRequest = roomIdRequest;
        this.usernameRequest = usernameRequest;
        this.sidRequest = sidRequest;
        this.uidRequest = uidRequest;
        this.jsonInfo = jsonInfo;
        this.jsonJsep = jsonJsep;
        this.jsonOption = jsonOption;
        // Only the id and method are logged, and only here; later setter calls log nothing.
        Log.d(TAG, "History added, idRequest: " + idRequest
                + ", method: " + methodRequest);
    }

    public int getIdRequest() {
        return idRequest;
    }

    public void setIdRequest(int idRequest) {
        this.idRequest = idRequest;
    }

    public String getMethodRequest() {
        return methodRequest;
    }

    public void setMethodRequest(String methodRequest) {
        this.methodRequest = methodRequest;
    }

    public String getMidRequest() {
        return midRequest;
    }

    public void setMidRequest(String midRequest) {
        this.midRequest = midRequest;
    }

    public String getRoomIdRequest() {
        return roomIdRequest;
    }

    public void setRoomIdRequest(String roomIdRequest) {
        this.roomIdRequest = roomIdRequest;
    }

    public String getUsernameRequest() {
        return usernameRequest;
    }

    public void setUsernameRequest(String usernameRequest) {
        this.usernameRequest = usernameRequest;
    }

    public String getSidRequest() {
        return sidRequest;
    }

    public void setSidRequest(String sidRequest) {
        this.sidRequest = sidRequest;
    }
}
