// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import java.util.List;

/**
 * Lists cameras by name and makes capturers for them.
 */
public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

    /** Returns null for an unknown name. The events handler is not used by the stand-in. */
    CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler);
}
