// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

/**
 * An ICE candidate: the media section it belongs to and its "candidate:..." text.
 */
public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
