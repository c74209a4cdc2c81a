// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * Something that produces video frames for a VideoSource.
 */
public abstract class VideoCapturer {

    VideoCapturer() {
    }

    public abstract void dispose();

    /** Called by PeerConnectionFactory.createVideoSource: frames go to this source from then on. */
    abstract void setSource(VideoSource source);
}
