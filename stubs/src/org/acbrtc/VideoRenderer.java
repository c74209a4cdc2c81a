// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * Passes a video track's frames to its callbacks until disposed.
 */
public class VideoRenderer {

    private final Callbacks callbacks;
    private volatile boolean disposed;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        disposed = true;
    }

    void deliver(I420Frame frame) {
        if (!disposed) {
            callbacks.renderFrame(frame);
        }
    }

    /**
     * Receives frames, on the engine thread.
     */
    public interface Callbacks {

        void renderFrame(I420Frame frame);
    }

    /**
     * A video frame. The stand-in's frames have a size and rotation but no pixels.
     */
    public static class I420Frame {

        public final int width;
        public final int height;
        public final int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }
    }
}
