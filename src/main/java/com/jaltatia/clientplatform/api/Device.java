package com.jaltatia.clientplatform.api;

/**
 * Video-capable device. The audio-only platform hands out AudioOnlyDevice instead, which has none
 * of these camera or view settings.
 */
public interface Device extends BaseDevice
{

    /**
     * Sets/selects the camera used for video calls
     * 
     * @param camera_type
     */
    void selectCamera(CameraType camera_type);

    /**
     * Gets the selected camera used for video calls
     * 
     * @return the type of the camera
     */
    CameraType getSelectedCamera();

    /**
     * Sets the orientation used when taking pictures with the camera.
     * 
     * @param orientation
     */
    void setCameraCaptureOrientation(Orientation orientation);

    /**
     * Gets the orientation used when taking pictures with the camera.
     * 
     * @return the camera orientation
     */
    Orientation getCameraCaptureOrientation();

    /**
     * <p>
     * Sets/selects the video resolution used when taking pictures with the camera.
     * <p>
     * 
     * Note: May change in future
     * 
     * @param resolution
     */
    void setCameraCaptureResolution(VideoResolution resolution);

    /**
     * <p>
     * Gets the video resolution used when taking pictures with the camera.
     * <p>
     * Note: May change in future
     * 
     * @return video resolution
     */
    VideoResolution getCameraCaptureResolution();

    /**
     * Sets the location where local live video camera feed is rendered
     * 
     * @param localVideoView
     */
    void setLocalVideoView(VideoSurface localVideoView);

    /**
     * Sets the location where remote video of the other party is rendered
     * 
     * @param remoteVideoView
     */
    void setRemoteVideoView(VideoSurface remoteVideoView);

    /**
     * Returns the width, height and frame-rate combinations the given camera offers, as
     * VideoSpecification entries.
     */
    VideoSpecification[] getSupportedCameraCaptureResolutions(CameraType cameraType);

}
