/*
 * Notifies the session's media-streams callback that audio arrived from the user at the given
 * index of the session's stream list; nothing happens when no callback is registered, and the
 * index must still be valid when run executes.
 */
package com.solvevia.mysohavideocallsdk.call;

class AudioReceivedNotifier implements Runnable {
    final RtcSession session;
    final int index;

    AudioReceivedNotifier(RtcSession session, int i) {
        this.session = session;
        index = i;
    }

    @Override
    public void run() {
        if (session.mediaStreamsCallback != null) {
            session.mediaStreamsCallback.onReceivedAudioFromUser(session.streamUsers.get(index).getUser());
        }
    }
}
