package com.jaltatia.vivaldi.internal;

/**
 * Convenience video format implementation, based on the video resolution and
 * frame rate.
 */
public class VideoCaptureFormat implements VideoFormat {

  private Resolution resolution;
  private int framerate;

  /**
   * Constructs a new video format with the given resolution and frame rate.
   *  
   * @param resolution The resolution.
   * @param framerate The frame rate.
   */
  VideoCaptureFormat(Resolution resolution, int framerate) {
    // No null check here; toString needs a non-null resolution.
    this.resolution = resolution;
    this.framerate = framerate;
  }

  @Override
  public Resolution getResolution() {
    return resolution;
  }

  @Override
  public int getFrameRate() {
    return framerate;
  }
  
  @Override
  public String toString() {
    // Example: a resolution printing "640x480" at 30 fps gives "640x480x30".
    return resolution.toString() + "x" + framerate;
  }
}
