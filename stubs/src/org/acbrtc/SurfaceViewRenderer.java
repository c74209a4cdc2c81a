// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A view that would draw video. The stand-in draws nothing; after init it reports the first
 * frame and every change of frame size or rotation to the RendererEvents given to init. The
 * events come on the thread that calls renderFrame (the engine thread for track frames).
 */
public class SurfaceViewRenderer extends SurfaceView
        implements SurfaceHolder.Callback, VideoRenderer.Callbacks {

    private final Object lock = new Object();
    private boolean initialized;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean paused;

    public SurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /** Throws IllegalStateException when already initialized and not released since. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initRenderer(rendererEvents);
    }

    /** Throws IllegalStateException when already initialized and not released since. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
            int[] configAttributes, RendererCommon.GlDrawer drawer) {
        initRenderer(rendererEvents);
    }

    private void initRenderer(RendererCommon.RendererEvents events) {
        synchronized (lock) {
            if (initialized) {
                throw new IllegalStateException("Already initialized");
            }
            initialized = true;
            rendererEvents = events;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameRotation = 0;
        }
    }

    /** Ends rendering; init may be called again afterwards. */
    public void release() {
        synchronized (lock) {
            initialized = false;
            rendererEvents = null;
        }
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (lock) {
            if (!initialized || paused) {
                return;
            }
            first = !firstFrameRendered;
            resized = frame.width != frameWidth || frame.height != frameHeight
                    || frame.rotationDegree != frameRotation;
            firstFrameRendered = true;
            frameWidth = frame.width;
            frameHeight = frame.height;
            frameRotation = frame.rotationDegree;
            events = rendererEvents;
        }
        if (events == null) {
            return;
        }
        if (resized) {
            events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
        }
        if (first) {
            events.onFirstFrameRendered();
        }
    }

    /** Drops frames until setFpsReduction or disableFpsReduction is called. */
    public void pauseVideo() {
        synchronized (lock) {
            paused = true;
        }
    }

    /** Any rate above zero renders every frame again; zero pauses. */
    public void setFpsReduction(float fps) {
        synchronized (lock) {
            paused = fps <= 0;
        }
    }

    public void disableFpsReduction() {
        synchronized (lock) {
            paused = false;
        }
    }

    // Drawing settings: nothing is drawn, so these have no effect.

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingTypeMatchOrientation,
            RendererCommon.ScalingType scalingTypeMismatchOrientation) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale,
            RendererCommon.GlDrawer drawer) {
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
    }

    public void clearImage() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
