// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * A capturer for one of android.hardware.Camera's cameras. It opens no camera: from
 * changeCaptureFormat until stopCapture or dispose its source hands out blank frames of the
 * requested size.
 */
public class CameraVideoCapturer extends VideoCapturer {

    private int cameraIndex;
    private VideoSource source;
    private boolean capturing;
    private int width;
    private int height;

    CameraVideoCapturer(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    @Override
    synchronized void setSource(VideoSource source) {
        this.source = source;
        if (capturing) {
            source.startFrames(width, height);
        }
    }

    /** Starts capturing, or changes the size of the frames already being captured. */
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        capturing = true;
        if (source != null) {
            source.startFrames(width, height);
        }
    }

    public void stopCapture() throws InterruptedException {
        stop();
    }

    @Override
    public void dispose() {
        stop();
    }

    private synchronized void stop() {
        capturing = false;
        if (source != null) {
            source.stopFrames();
        }
    }

    /**
     * Moves to the next camera facing the other way (or simply the next camera when all face the
     * same way) and tells the handler on the engine thread. With one camera it reports an error.
     */
    public void switchCamera(CameraSwitchHandler handler) {
        EngineThread.schedule(() -> {
            int count = Camera1Enumerator.cameraCount();
            if (count < 2) {
                handler.onCameraSwitchError("No other camera to switch to");
                return;
            }
            int next;
            synchronized (this) {
                cameraIndex = otherCamera(cameraIndex, count);
                next = cameraIndex;
            }
            handler.onCameraSwitchDone(Camera1Enumerator.isFront(next));
        }, EngineThread.CALLBACK_DELAY_MS);
    }

    private static int otherCamera(int current, int count) {
        boolean front = Camera1Enumerator.isFront(current);
        for (int step = 1; step < count; step++) {
            int candidate = (current + step) % count;
            if (Camera1Enumerator.isFront(candidate) != front) {
                return candidate;
            }
        }
        return (current + 1) % count;
    }

    /**
     * Told the outcome of switchCamera.
     */
    public interface CameraSwitchHandler {

        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }
}
