/*
 * Keeps the camera, orientation, resolution and view choices made through the Device API. Each
 * choice is applied at once when a MediaSession exists and is only stored when none does.
 * startChildSession replays every stored setting onto a new session, so choices made before a call
 * still take effect. Getters return the stored value first and otherwise ask the session.
 */
package com.jaltatia.clientplatform.impl;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.WindowManager;

import com.jaltatia.clientplatform.api.CameraType;
import com.jaltatia.clientplatform.api.Device;
import com.jaltatia.clientplatform.api.Orientation;
import com.jaltatia.clientplatform.api.VideoResolution;
import com.jaltatia.clientplatform.api.VideoSpecification;
import com.jaltatia.clientplatform.api.VideoSurface;
import com.jaltatia.vivaldi.internal.MediaSession;
import com.jaltatia.vivaldi.internal.Resolution;
import com.jaltatia.vivaldi.internal.VideoFormat;

import java.util.List;

/**
 * <h3>DeviceImpl</h3>
 * <p>Implementation of the {@link Device} interface. Manages camera
 * selection, capture settings and video views for the media session.</p>
 */
public class DeviceImpl extends BaseDeviceImpl implements Device {
  private static String TAG = DeviceImpl.class.getSimpleName();

  private CameraType cameraType;
  private Orientation orientation;
  private VideoResolution resolution;

  private VideoSurface remoteVideoView;
  private VideoSurface localVideoView;

  private ClientPlatformImpl cp;

  public DeviceImpl(ClientPlatformImpl cp, UserImpl usr) {
    super(usr);
    this.cp = cp;
  }

  @Override
  public void selectCamera(CameraType camera) {
    // The choice is stored even without a session so that startChildSession can apply it later.
    cameraType = camera;
    doSelectCamera();
  }

  private void doSelectCamera() {
    if (cameraType == null) {
      return;
    }
    if (super.getPhone() == null) {
      return;
    }

    // Choosing a camera also recomputes the capture orientation from the camera's mounting angle
    // and the current display rotation, replacing any orientation set earlier.
    super.getPhone().setCamera(Conversions.camera(cameraType));

    // Any choice other than BACK looks for a front-facing camera.
    int cameraToFind = Camera.CameraInfo.CAMERA_FACING_FRONT;
    if (cameraType == CameraType.BACK) {
      cameraToFind = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    Camera.CameraInfo info = new Camera.CameraInfo();

    // The first camera facing the chosen way is used; if there is none, the orientation is left as
    // it was.
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == cameraToFind) {
        Orientation currentCameraOrientation = Orientation.valueOf(info.orientation);
        Orientation currentUserOrientation = getApplicationOrientation();
        Orientation orientation = getCumulativeOrientation(currentCameraOrientation,
                                                           currentUserOrientation);
        Log.d(TAG, "selectCamera setting camera capture orientation: " + orientation);
        setCameraCaptureOrientation(orientation);
        return;
      }

    }
    return;
  }

  private Orientation getApplicationOrientation() {
    Context context = cp.getContext();
    WindowManager windowManager =
        (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    int rotation = windowManager.getDefaultDisplay().getRotation();
    // getRotation returns a Surface rotation index, which Conversions turns into an Orientation.
    Orientation userOrientation = Conversions.orientation(rotation);

    return userOrientation;
  }

  private Orientation getCumulativeOrientation(Orientation cameraOrientation,
                                              Orientation userOrientation) {
    int cameraDegrees = Conversions.orientation(cameraOrientation);
    int userDegrees = Conversions.orientation(userOrientation);
    // A camera mounted at 270 with the display at 90 gives (270 + 90) % 360 = 0.
    return Orientation.valueOf((cameraDegrees + userDegrees) % 360);
  }

  @Override
  public CameraType getSelectedCamera() {
    // A stored choice comes first, then the camera index of the session; with neither, the result
    // is null.
    if (cameraType != null) {
      return cameraType;
    }

    MediaSession phone = super.getPhone();
    if (phone != null) {
      return Conversions.camera(phone.getCameraIndex());
    }

    return null;
  }

  @Override
  public void setCameraCaptureOrientation(Orientation orientation) {
    this.orientation = orientation;
    doSetCameraCaptureOrientation();
  }

  private void doSetCameraCaptureOrientation() {
    if (orientation == null) {
      return;
    }

    MediaSession phone = super.getPhone();
    if (phone == null) {
      return;
    }

    phone.setVideoOrientation(Conversions.orientation(orientation));
  }

  @Override
  public Orientation getCameraCaptureOrientation() {
    return orientation;
  }

  @Override
  public void setCameraCaptureResolution(VideoResolution resolution) {
    this.resolution = resolution;
    doSetCameraCaptureResolution();
  }

  private void doSetCameraCaptureResolution() {
    if (resolution == null) {
      return;
    }

    MediaSession phone = super.getPhone();
    if (phone == null) {
      return;
    }

    // The UC resolution can differ from the one stored; see Conversions.resolution.
    phone.setResolution(Conversions.resolution(resolution));
  }

  @Override
  public VideoResolution getCameraCaptureResolution() {

    // The stored value is returned exactly as set, even when the session holds a different UC
    // size.
    if (resolution != null) {
      return resolution;
    }

    MediaSession phone = super.getPhone();
    if (phone != null) {
      return Conversions.resolution(phone.getResolution());
    }

    return null;
  }

  @Override
  public VideoSpecification[] getSupportedCameraCaptureResolutions(CameraType cameraType) {
    MediaSession phone = super.getPhone();
    // Returns null, not an empty array, when there is no session.
    if (phone == null) {
      return null;
    }
    List<VideoFormat> videoFormats = phone.getVideoFormats(Conversions.camera(cameraType));
    VideoSpecification[] videoSpecs = new VideoSpecification[videoFormats.size()];
    for (int i = 0; i < videoFormats.size(); i++) {
      VideoFormat videoFormat = videoFormats.get(i);
      Resolution resolution = videoFormat.getResolution();
      int frameRate = videoFormat.getFrameRate();
      // Width, height and frame rate are copied from each SDK format, keeping the order of the
      // list.
      videoSpecs[i] = new VideoSpecificationImpl(resolution.getWidth(),
          resolution.getHeight(), frameRate);
    }
    return videoSpecs;
  }

  @Override
  public void setLocalVideoView(VideoSurface vs) {
    this.localVideoView = vs;
    doSetLocalVideoView();
  }

  private void doSetLocalVideoView() {
    if (localVideoView == null) {
      return;
    }
    MediaSession phone = super.getPhone();

    if (phone == null) {
      return;
    }
    // If the surface cannot be converted, the session is given null.
    phone.setLocalSurface(Conversions.videoSurface(localVideoView));
  }

  public VideoSurface getLocalVideoView() {
    return localVideoView;
  }

  @Override
  public void setRemoteVideoView(VideoSurface vs) {
    // The view is only stored, and getRemoteVideoView returns it.
    this.remoteVideoView = vs;
  }

  public VideoSurface getRemoteVideoView() {
    return remoteVideoView;
  }

  @Override
  public boolean couldMediaBeAccessible() {
    return true;
  }

  @Override
  protected void startChildSession() {
    // Camera selection runs first because it overwrites the stored orientation; the orientation
    // step then applies the value it computed once more.
    doSelectCamera();
    doSetCameraCaptureOrientation();
    doSetCameraCaptureResolution();
    doSetLocalVideoView();
  }

}
