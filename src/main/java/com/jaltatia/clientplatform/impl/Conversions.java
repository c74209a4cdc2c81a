/*
 * Static, stateless mappings between the public clientplatform API types and the internal vivaldi
 * SDK types, used when settings are passed into the session and when they are read back. An
 * unmatched enum or int value falls back to a fixed default. The DTMF, video-surface and error
 * paths each behave differently, as noted at each method.
 */
package com.jaltatia.clientplatform.impl;

import android.view.Surface;

import com.jaltatia.clientplatform.api.CameraType;
import com.jaltatia.clientplatform.api.DTMFType;
import com.jaltatia.clientplatform.api.Orientation;
import com.jaltatia.clientplatform.api.Participant;
import com.jaltatia.clientplatform.api.SessionError;
import com.jaltatia.clientplatform.api.VideoResolution;
import com.jaltatia.clientplatform.api.VideoSurface;
import com.jaltatia.vivaldi.internal.CallStatus;
import com.jaltatia.vivaldi.internal.RendererView;
import com.jaltatia.vivaldi.internal.Resolution;

import java.lang.reflect.Field;

public class Conversions {

  private Conversions() {}

  /**
   * <p> Conversion of {@link CameraType} to UC Camera Type.</p>
   * @param camera {@link CameraType}
   * @return UC Camera Type
   */
  public static final int camera(CameraType camera) {
    // FRONT becomes 1 and BACK becomes 0. A null camera throws NullPointerException at the switch,
    // as it does in the other enum switches here.
    switch (camera) {
    case FRONT: return 1;
    case BACK: return 0;
    }
    return 0;
  }

  /**
   * <p> Conversion of UC Camera Type to {@link CameraType}.</p>
   * @param camera UC Camera Type
   * @return {@link CameraType}
   */
  public static final CameraType camera(int camera) {
    switch (camera) {
    // Any index other than 0 or 1 also maps to BACK.
    case 0: return CameraType.BACK;
    case 1: return CameraType.FRONT;
    }
    return CameraType.BACK;
  }

  /**
   * <p> Conversion of {@link VideoResolution} to UC Resolution.</p>
   * @param resolution {@link VideoResolution}
   * @return UC Resolution
   */
  public static Resolution resolution(VideoResolution resolution) {
    // The two 16:9 sizes with no UC counterpart go to a UC size of the same or next width: 320x180
    // becomes 352x288 and 640x360 becomes 640x480. Converting back therefore gives 352x288 or
    // 640x480, not the value that was set.
    switch (resolution) {
    case RESOLUTION_176x144: return Resolution.RESOLUTION_176x144;
    case RESOLUTION_320x180: return Resolution.RESOLUTION_352x288;
    case RESOLUTION_352x288: return Resolution.RESOLUTION_352x288;
    case RESOLUTION_640x360: return Resolution.RESOLUTION_640x480;
    case RESOLUTION_640x480: return Resolution.RESOLUTION_640x480;
    case RESOLUTION_960x720: return Resolution.RESOLUTION_960x720;
    case RESOLUTION_1280x720: return Resolution.RESOLUTION_1280x720;
    }
    return Resolution.RESOLUTION_176x144;
  }

  /**
   * <p> Conversion of UC Resolution to {@link VideoResolution}.</p>
   * @param resolution UC Resolution {@link #resolution(Resolution)}
   * @return {@link VideoResolution}
   */
  public static VideoResolution resolution(Resolution resolution) {
    switch (resolution) {
    case RESOLUTION_176x144: return VideoResolution.RESOLUTION_176x144;
    case RESOLUTION_352x288: return VideoResolution.RESOLUTION_352x288;
    case RESOLUTION_640x480: return VideoResolution.RESOLUTION_640x480;
    case RESOLUTION_960x720: return VideoResolution.RESOLUTION_960x720;
    case RESOLUTION_1280x720: return VideoResolution.RESOLUTION_1280x720;
    }
    return VideoResolution.RESOLUTION_176x144;
  }

  /**
   * <p> Conversion of DTMF string to {@link DTMFType}.</p>
   * @param dtmf DTMF string
   * @return {@link DTMFType}
   */
  public static DTMFType dtmf(String dtmf) {
    // valueOf needs the exact constant name and throws IllegalArgumentException for any other
    // string.
    return DTMFType.valueOf(dtmf);
  }

  /**
   * <p> Conversion of {@link DTMFType} to DTMF string.</p>
   * @param dtmf {@link DTMFType}
   * @return DTMF string
   */
  public static String dtmf(DTMFType dtmf) {
    return dtmf.toString();
  }

  /**
   * <p> Conversion of {@link Orientation} to UC Orientation.</p>
   * @param orientation {@link Orientation}
   * @return UC Orientation
   */
  public static int orientation(Orientation orientation) {
    // The result is the angle in degrees.
    return orientation.getAngle();
  }

  /**
   * <p> Conversion of UC Orientation to {@link Orientation}.</p>
   * @param orientation UC Orientation
   * @return {@link Orientation}
   */
  public static Orientation orientation(int orientation) {
    // The input here is a Surface rotation index, not the degrees that orientation(Orientation)
    // returns. Any value other than ROTATION_0, ROTATION_90 or ROTATION_180, including
    // ROTATION_270, gives TWO_SEVENTY.
    switch (orientation) {
    case Surface.ROTATION_0: return Orientation.ZERO;
    case Surface.ROTATION_90: return Orientation.NINETY;
    case Surface.ROTATION_180: return Orientation.ONE_EIGHTY;
    }
    return Orientation.TWO_SEVENTY;
  }

  /**
   * <p> Conversion of {@link Participant} to UC Participant.</p>
   * @param endpoint {@link Participant}
   * @return UC Endpoint
   */
  public static RendererView.Side endpoint(Participant endpoint) {
    // Only LOCAL is matched, so every other participant maps to REMOTE; the reverse method works
    // the same way.
    switch (endpoint) {
    case LOCAL: return RendererView.Side.LOCAL;
    }

    return RendererView.Side.REMOTE;
  }

  /**
   * <p> Conversion of UC Endpoint to {@link Participant}.</p>
   * @param endpoint UC Endpoint
   * @return {@link Participant}
   */
  public static Participant endpoint(RendererView.Side endpoint) {
    switch (endpoint) {
    case LOCAL: return Participant.LOCAL;
    }

    return Participant.REMOTE;
  }

  /**
   * <p> Conversion from {@link VideoSurface} to {@link RendererView}</p>
   * @param vs {@link VideoSurface}
   * @return {@link RendererView}
   */
  public static RendererView videoSurface(VideoSurface vs) {
    try {
      // Reads the private field named "internal" by reflection. Any failure, including a null
      // surface, a missing field or a value that is not a RendererView, returns null.
      Field field = vs.getClass().getDeclaredField("internal");
      field.setAccessible(true);
      Object obj = field.get(vs);
      field.setAccessible(false);

      return (RendererView) obj;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * <p> Conversion from {@link RendererView} to {@link VideoSurface}</p>
   * @param vsi {@link RendererView}
   * @return {@link VideoSurface}
   */
  public static VideoSurface videoSurface(RendererView vsi) {
    // Works only for a view that is an AcbVsi; any other RendererView throws ClassCastException.
    return ((AcbVsi) vsi).getJaltatiaVideoSurface();
  }

  public static SessionError error(CallStatus status) {
    // ERROR and UNINITIALIZED both become FAILED, and any status not listed gives UNDEFINED.
    switch (status) {
    case BUSY:return SessionError.BUSY;
    case ERROR: return SessionError.FAILED;
    case NOT_FOUND: return SessionError.NOT_FOUND;
    case TIMED_OUT: return SessionError.TIMEOUT;
    case UNINITIALIZED: return SessionError.FAILED;
    }
    return SessionError.UNDEFINED;
  }

}
