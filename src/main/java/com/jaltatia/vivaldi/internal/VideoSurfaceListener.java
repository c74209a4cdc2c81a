/*
 * The same two events as VideoListener, with RendererView and its Side in place of VideoSurface
 * and Participant.
 */
package com.jaltatia.vivaldi.internal;

/**
 * Hears a RendererView's first rendering and each change of its frame size.
 */
public interface VideoSurfaceListener {

    void onFrameSizeChanged(int width, int height, RendererView.Side side, RendererView surface);

    void onSurfaceRenderingStarted(RendererView surface);
}
