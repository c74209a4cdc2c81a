// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * What audio and video tracks share: an id and an enabled flag.
 */
public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;

    /** Totals reported by PeerConnection.getStats for this track; each answer raises them. */
    int packetsReceived;
    int packetsLost;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
