/*
 * Stand-in for WebRTC's org.webrtc.Camera1Enumerator: lists android.hardware.Camera's cameras. A
 * capturer it creates opens no device (cameras are not rebuilt here); a switch goes to the other
 * facing when there is more than one camera.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

public class Camera1Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    /**
     * Device names here are bare indexes, unlike WebRTC, whose names also describe the camera's
     * facing and orientation.
     */
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(i);
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new CameraVideoCapturer() {
            private String current = deviceName;

            @Override
            public void switchCamera(CameraSwitchHandler handler) {
                String[] names = getDeviceNames();
                if (names.length < 2) {
                    handler.onCameraSwitchError("No camera to switch to");
                    return;
                }
                current = names[(Integer.parseInt(current) + 1) % names.length];
                handler.onCameraSwitchDone(isFrontFacing(current));
            }

            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            // This stub opens no camera and delivers no frames, unlike WebRTC, which starts
            // capturing here.
            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void dispose() {
            }

            @Override
            public boolean isScreencast() {
                return false;
            }
        };
    }
}
