// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * Holds the CaptureFormat type.
 */
public class CameraEnumerationAndroid {

    private CameraEnumerationAndroid() {
    }

    /**
     * A frame size with a frame-rate range in thousandths of a frame per second.
     */
    public static class CaptureFormat {

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }

        @Override
        public String toString() {
            return width + "x" + height + "@[" + framerate.min + ":" + framerate.max + "]";
        }

        /**
         * Frame-rate bounds in thousandths of a frame per second.
         */
        public static class FramerateRange {

            public final int min;
            public final int max;

            FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }
    }
}
