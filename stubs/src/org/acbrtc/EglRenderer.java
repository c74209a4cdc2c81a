// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * Holds the FrameListener type used by SurfaceViewRenderer.
 */
public class EglRenderer {

    private EglRenderer() {
    }

    /**
     * Listener for rendered frames. The stand-in draws no frames, so it never calls one.
     */
    public interface FrameListener {
    }
}
