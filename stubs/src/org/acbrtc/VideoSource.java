// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

/**
 * A video source. Once started it hands a blank frame of the started size to its tracks five
 * times a second, on the engine thread, until stopped or disposed.
 */
public class VideoSource {

    private static final long FRAME_INTERVAL_MS = 200;

    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> frames;

    VideoSource() {
    }

    public void dispose() {
        stopFrames();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    synchronized void startFrames(int width, int height) {
        stopFrames();
        VideoRenderer.I420Frame frame = new VideoRenderer.I420Frame(width, height, 0);
        frames = EngineThread.scheduleRepeating(() -> {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }, FRAME_INTERVAL_MS);
    }

    synchronized void stopFrames() {
        if (frames != null) {
            frames.cancel(false);
            frames = null;
        }
    }
}
