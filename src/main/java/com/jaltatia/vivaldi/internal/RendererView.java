/*
 * An abstract video surface built on the library's SurfaceViewRenderer. Subclasses must supply
 * setDimensions, createCallbacks for the local or remote side, and destroy. Every other method
 * declared here is marked deprecated: onResume and onPause have empty bodies, and the rest pass
 * their arguments straight to the superclass. Behaviour is therefore the same as the inherited
 * renderer, but callers of those methods get a deprecation warning from the compiler.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import org.acbrtc.EglBase;
import org.acbrtc.EglRenderer;
import org.acbrtc.RendererCommon;
import org.acbrtc.SurfaceViewRenderer;
import org.acbrtc.VideoRenderer;

public abstract class RendererView extends SurfaceViewRenderer {
    /**
     * Tells createCallbacks whether the frames it receives belong to the LOCAL side or the REMOTE
     * side.
     */
    public enum Side {
        LOCAL, REMOTE
    }

    protected RendererView(Context context) {
        super(context);
    }

    protected RendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setDimensions(Point point);

    /**
     * A subclass decides, for each Side, which VideoRenderer.Callbacks object receives frames.
     */
    public abstract VideoRenderer.Callbacks createCallbacks(Side side);

    /**
     * Teardown is left to subclasses, separate from the deprecated release.
     */
    public abstract void destroy();

    /**
     * Calling this or onPause has no effect at this level.
     */
    @Deprecated
    public void onResume() {

    }

    @Deprecated
    public void onPause() {

    }
    
    /**
     * Both init overloads only delegate, so the superclass still does all EGL setup with the given
     * shared context and events.
     */
    @Deprecated
    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        super.init(sharedContext, rendererEvents, configAttributes, drawer);
    }
    
    @Deprecated
    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        super.init(sharedContext, rendererEvents);
    }
    
    @Deprecated
    @Override
    public void setScalingType(RendererCommon.ScalingType scalingTypeMatchOrientation, RendererCommon.ScalingType scalingTypeMismatchOrientation) {
        super.setScalingType(scalingTypeMatchOrientation, scalingTypeMismatchOrientation);
    }

    @Deprecated
    @Override
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        super.setScalingType(scalingType);
    }

    @Deprecated
    @Override
    public void setMirror(boolean mirror) {
        super.setMirror(mirror);
    }
    
    @Deprecated
    @Override
    public void setEnableHardwareScaler(boolean enabled) {
        super.setEnableHardwareScaler(enabled);
    }

    @Deprecated
    @Override
    public void addFrameListener(EglRenderer.FrameListener listener, float scale, RendererCommon.GlDrawer drawerParam) {
        super.addFrameListener(listener, scale, drawerParam);
    }
    
    @Deprecated
    @Override
    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        super.addFrameListener(listener, scale);
    }

    @Deprecated
    @Override
    public void removeFrameListener(EglRenderer.FrameListener listener) {
        super.removeFrameListener(listener);
    }

    @Deprecated
    @Override
    public void setFpsReduction(float fps) {
        super.setFpsReduction(fps);
    }

    @Deprecated
    @Override
    public void disableFpsReduction() {
        super.disableFpsReduction();
    }

    @Deprecated
    @Override
    public void pauseVideo() {
        super.pauseVideo();
    }

    @Deprecated
    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        super.renderFrame(frame);
    }

    @Deprecated
    @Override
    public void release() {
        super.release();
    }

    @Deprecated
    @Override
    public void clearImage() {
        super.clearImage();
    }

    /**
     * The SurfaceHolder callbacks also pass through unchanged, so the superclass still reacts to
     * the surface being created, changed and destroyed.
     */
    @Deprecated
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Deprecated
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    @Deprecated
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.surfaceChanged(holder, format, width, height);
    }
}
