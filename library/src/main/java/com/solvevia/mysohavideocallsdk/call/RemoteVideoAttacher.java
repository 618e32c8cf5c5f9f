/*
 * Builds a view for a remote user's video: for the stream at the given index it creates an
 * RTCViewRenderer named after that user, binds it to the session's EGL context, attaches the first
 * video track as a sink, keeps it in the session's renderers and hands it to the media-streams
 * callback. Streams without a video track get no view.
 */
package com.solvevia.mysohavideocallsdk.call;

import android.view.ViewGroup;

import com.solvevia.mysohavideocallsdk.utils.DisplayUtils;
import com.solvevia.mysohavideocallsdk.view.RTCViewRenderer;

import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

class RemoteVideoAttacher implements Runnable {
    final RtcSession session;
    final int index;

    RemoteVideoAttacher(RtcSession session, int i) {
        this.session = session;
        index = i;
    }

    @Override
    public void run() {
        if (session.streamUsers.get(index).getStream().videoTracks.size() > 0) {
            RTCViewRenderer videoView = new RTCViewRenderer(session.context,
                    session.streamUsers.get(index).getUser(),
                    session.streamUsers.get(index).getDisplayName());
            videoView.init(session.eglBase.getEglBaseContext(), null);
            // Width is 100 dp converted by DisplayUtils; height is 140 scaled by screen density,
            // so a density of 2.0 gives 280 pixels.
            videoView.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.dpToPx(session.context, 100.0F), (int) (140 * session.context.getResources().getDisplayMetrics().density)));
            videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            VideoTrack track = session.streamUsers.get(index).getStream().videoTracks.get(0);
            track.addSink(videoView);
            session.renderers.add(videoView);
            if (session.mediaStreamsCallback != null) {
                session.mediaStreamsCallback.onReceivedVideoFromUser(videoView, session.streamUsers.get(index).getUser());
            }
        } else {
            session.streamUsers.get(index).getStream().audioTracks.size();
        }
    }
}
