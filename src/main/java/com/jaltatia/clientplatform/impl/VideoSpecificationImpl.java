/*
 * Immutable holder: the three values are set once in the constructor and returned unchanged by the
 * getters. Nothing checks their range, so zero or negative sizes are kept as given.
 */
package com.jaltatia.clientplatform.impl;

import com.jaltatia.clientplatform.api.VideoSpecification;

/**
 * One capture mode that a camera supports.
 */
public class VideoSpecificationImpl implements VideoSpecification {
  private final int width;
  private final int height;
  private final int fps;

  public VideoSpecificationImpl(int width, int height, int fps) {
    this.width = width;
    this.height = height;
    this.fps = fps;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public int getFps() {
    return fps;
  }
}
