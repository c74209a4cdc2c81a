// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * Receives the answer to PeerConnection.getStats, on the engine thread.
 */
public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
