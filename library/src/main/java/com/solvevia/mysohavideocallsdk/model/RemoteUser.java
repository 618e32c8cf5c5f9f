/*
 * Holds one remote user's media state: rid, display name and uid are fixed at construction, while
 * mid, the stream, audio and video ids, the WebRTC MediaStream and its audio tracks are filled in
 * later through setters.
 */
package com.solvevia.mysohavideocallsdk.model;

import androidx.annotation.NonNull;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;

import java.util.List;

public class RemoteUser {
    public String getMediaStreamId() {
        return mediaStreamId;
    }

    public void setMediaStreamId(String mediaStreamId) {
        this.mediaStreamId = mediaStreamId;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setAudioId(String audioId) {
        this.audioId = audioId;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getUid() {
        return uid;
    }

    public MediaStream getStreamData() {
        return streamData;
    }

    public void setStreamData(MediaStream streamData) {
        this.streamData = streamData;
    }

    public void setAudioTracks(List<AudioTrack> audioTracks) {
        this.audioTracks = audioTracks;
    }

    private MediaStream streamData;
    private List<AudioTrack> audioTracks;
    /**
     * Defaults are empty strings, so a field that is never set reads as "" rather than null.
     */
    private String mid = "", rid = "", audioId = "", videoId = "", displayName = "", uid ="", mediaStreamId = "";


    public RemoteUser(String rid, String displayName, String uid) {
        this.rid = rid;
        this.displayName = displayName;
        this.uid = uid;
    }

    @NonNull
    @Override
    public String toString() {
        // The streamData entry prints true when no stream is attached, so it reports absence
        // rather than stream content.
        return "\n User: " + uid + ", displayName: " + displayName + ", mid: " + mid + ", rid: " + rid + ", streamData: " + (streamData == null);
    }


}
