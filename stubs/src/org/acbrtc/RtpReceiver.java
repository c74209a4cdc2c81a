// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * An RTP receiver. The stand-in never creates one; the type exists for PeerConnection.Observer.
 */
public class RtpReceiver {
}
