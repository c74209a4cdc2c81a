// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track. It passes the frames of its source to its renderers while it is enabled.
 */
public class VideoTrack extends MediaStreamTrack {

    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    void deliver(VideoRenderer.I420Frame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoRenderer renderer : renderers) {
            renderer.deliver(frame);
        }
    }
}
