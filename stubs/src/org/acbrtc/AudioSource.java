// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * An audio source. It captures nothing.
 */
public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
