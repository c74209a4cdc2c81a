// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * A data channel. The stand-in never opens one; the type exists for PeerConnection.Observer.
 */
public class DataChannel {
}
