// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * Types shared by the renderers.
 */
public class RendererCommon {

    private RendererCommon() {
    }

    /**
     * Events a SurfaceViewRenderer reports, on the thread that hands it the frame.
     */
    public interface RendererEvents {

        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /**
     * A GL drawer. The stand-in draws nothing, so none is used.
     */
    public interface GlDrawer {
    }

    /**
     * How a frame is fitted into a view.
     */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
