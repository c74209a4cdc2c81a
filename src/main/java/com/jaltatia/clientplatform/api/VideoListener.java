/*
 * One callback when rendering starts, and one with new frame dimensions and whose video it is.
 */
package com.jaltatia.clientplatform.api;

/**
 * Hears a VideoSurface's rendering events.
 */
public interface VideoListener
{
    void frameSizeChanged(int width, int height, Participant participant, VideoSurface surface);

    void renderingStart(VideoSurface surface);
}
