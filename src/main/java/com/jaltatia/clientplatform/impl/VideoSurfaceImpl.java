/*
 * Provides a video view that hosts one AcbVsi child and adapts its renderer events to the
 * platform's VideoListener. Each constructor builds that child and passes it this surface and, in
 * the listener form, a VslWrapper. Size and z-order calls are delegated to the child. When the
 * surface leaves the window while its Activity is finishing, the child is paused, removed and
 * destroyed.
 */
package com.jaltatia.clientplatform.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;

import com.jaltatia.clientplatform.api.VideoListener;
import com.jaltatia.clientplatform.api.VideoSurface;
import com.jaltatia.vivaldi.internal.RendererView;
import com.jaltatia.vivaldi.internal.VideoSurfaceListener;

public class VideoSurfaceImpl extends VideoSurface {

    private AcbVsi internal;
    private VideoListener listener;


    public VideoSurfaceImpl(final Context context) {
        super(context);
        // The two layout-style constructors start with no dimensions and no renderer listener
        // until setListener is called.
        internal = new AcbVsi(context, null, null, this);
        addView(internal);
    }

    public VideoSurfaceImpl(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        internal = new AcbVsi(context, null, null, this);
        addView(internal);
    }

    public VideoSurfaceImpl(final Context context, final Point dimensions) {
        this(context, dimensions, null);
    }

    public VideoSurfaceImpl(final Context context, final Point dimensions, final VideoListener listener) {
        super(context);
        internal = new AcbVsi(context, dimensions, new VslWrapper(listener), this);
        addView(internal);
    }

    /**
     * Each call wraps the listener in a new VslWrapper and hands that to the child view.
     */
    public void setListener(final VideoListener listener) {
        this.listener = listener;
        internal.setVideoSurfaceListener(new VslWrapper(listener));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Teardown runs only when the context is itself an Activity that is finishing, so a detach
        // while the Activity is not finishing, or from a wrapped context, leaves the child in
        // place.
        if (Activity.class.isAssignableFrom(getContext().getClass())
                && ((Activity) getContext()).isFinishing()) {
            internal.onPause();
            removeAllViews();
            internal.destroy();
            internal = null;
        }
    }

    @Override
    public void setDimensions(final Point dimensions) {
        internal.setDimensions(dimensions);
    }

    @Override
    public void setZOrderOnTop(final boolean onTop) {
        internal.setZOrderOnTop(onTop);
    }

    /**
     * Bridges renderer callbacks to a VideoListener; a null listener or a renderer that is not an
     * AcbVsi makes both callbacks do nothing.
     */
    public static class VslWrapper implements VideoSurfaceListener {
        final VideoListener listener;
        public VslWrapper(final VideoListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFrameSizeChanged(final int width, final int height, final RendererView.Side side, final RendererView surface) {
            if ((listener != null) && AcbVsi.class.isAssignableFrom(surface.getClass())) {
                final VideoSurfaceImpl jaltatiaVideoSurface = ((AcbVsi) surface).getJaltatiaVideoSurface();
                // The renderer's side is converted to the platform's endpoint value, and the
                // listener gets the owning VideoSurfaceImpl, not the internal renderer.
                listener.frameSizeChanged(width, height, Conversions.endpoint(side), jaltatiaVideoSurface);
            }
        }

        @Override
        public void onSurfaceRenderingStarted(final RendererView surface) {
            if ((listener != null) && AcbVsi.class.isAssignableFrom(surface.getClass())) {
                final VideoSurfaceImpl jaltatiaVideoSurface = ((AcbVsi) surface).getJaltatiaVideoSurface();
                listener.renderingStart(jaltatiaVideoSurface);
            }
        }
    }
}
