/*
 * Holds one peer's media state: rid, display name and user are fixed at construction, while mid,
 * alias, label and the WebRTC MediaStream are filled in later through setters.
 */
package com.solvevia.mysohavideocallsdk.peer;

import androidx.annotation.NonNull;

import org.webrtc.MediaStream;

public class PeerStream {
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public String getUser() {
        return user;
    }

    public MediaStream getStream() {
        return stream;
    }

    public void setStream(MediaStream stream) {
        this.stream = stream;
    }

    private MediaStream stream;
    /**
     * Defaults are empty strings, so a field that is never set reads as "" rather than null.
     */
    private String mid = "", rid = "", alias = "", displayName = "", user ="", label = "";


    public PeerStream(String rid, String displayName, String user) {
        this.rid = rid;
        this.displayName = displayName;
        this.user = user;
    }

    @NonNull
    @Override
    public String toString() {
        // The streamData entry prints true when no stream is attached, so it reports absence
        // rather than stream content.
        return "\n User: " + user + ", displayName: " + displayName + ", mid: " + mid + ", rid: " + rid + ", streamData: " + (stream == null);
    }


}
