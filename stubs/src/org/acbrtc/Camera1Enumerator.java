// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists android.hardware.Camera's cameras, named "Camera <index>, Facing <front|back>,
 * Orientation <degrees>" in index order, with the formats their parameters offer.
 */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {

    private static final String TAG = "Camera1Enumerator";

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[cameraCount()];
        for (int index = 0; index < names.length; index++) {
            names[index] = deviceName(index);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        int index = indexOf(deviceName);
        return index >= 0 && isFront(index);
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        int index = indexOf(deviceName);
        return index >= 0 && !isFront(index);
    }

    /** One format per preview size and frame-rate range; the camera is released afterwards. */
    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        int index = indexOf(deviceName);
        if (index < 0) {
            return formats;
        }
        Camera camera = null;
        try {
            camera = Camera.open(index);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
            if (sizes != null && fpsRanges != null) {
                for (Camera.Size size : sizes) {
                    for (int[] range : fpsRanges) {
                        formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
                                range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                                range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the formats of " + deviceName, e);
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        int index = indexOf(deviceName);
        return index < 0 ? null : new CameraVideoCapturer(index);
    }

    static int cameraCount() {
        return Camera.getNumberOfCameras();
    }

    static boolean isFront(int index) {
        return cameraInfo(index).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static String deviceName(int index) {
        Camera.CameraInfo info = cameraInfo(index);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    private static int indexOf(String deviceName) {
        int count = cameraCount();
        for (int index = 0; index < count; index++) {
            if (deviceName(index).equals(deviceName)) {
                return index;
            }
        }
        return -1;
    }

    private static Camera.CameraInfo cameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }
}
