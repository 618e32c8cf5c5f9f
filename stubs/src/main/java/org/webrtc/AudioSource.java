/*
 * Stand-in for WebRTC's org.webrtc.AudioSource: the microphone source of a local audio track.
 */
package org.webrtc;

public class AudioSource {
}
