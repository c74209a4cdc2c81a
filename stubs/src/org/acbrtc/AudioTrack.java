// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * An audio track. It carries no sound.
 */
public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
