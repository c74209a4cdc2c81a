// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import java.util.LinkedList;

/**
 * A labelled set of audio and video tracks.
 */
public class MediaStream {

    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();

    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public void addTrack(AudioTrack track) {
        audioTracks.add(track);
    }

    public void addTrack(VideoTrack track) {
        videoTracks.add(track);
    }

    public void removeTrack(AudioTrack track) {
        audioTracks.remove(track);
    }

    public void removeTrack(VideoTrack track) {
        videoTracks.remove(track);
    }

    @Override
    public String toString() {
        return "MediaStream[" + label + ", audio " + audioTracks.size()
                + ", video " + videoTracks.size() + "]";
    }
}
