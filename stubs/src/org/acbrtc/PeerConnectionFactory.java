// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import android.content.Context;

import java.util.List;

/**
 * Makes peer connections, local streams, sources and tracks.
 */
public class PeerConnectionFactory {

    public PeerConnectionFactory(Options options) {
    }

    public static void initializeFieldTrials(String fieldTrials) {
    }

    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
    }

    /** Gives no observer callback; the ICE servers and constraints are not used. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext,
            EglBase.Context remoteEglContext) {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** The capturer's frames go to the new source. */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.setSource(source);
        return source;
    }

    /** The track receives every frame of the source. */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    /**
     * Factory options; the stand-in has none.
     */
    public static class Options {
    }
}
