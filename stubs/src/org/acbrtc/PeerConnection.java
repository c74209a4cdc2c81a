// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection that negotiates SDP text but carries no media.
 *
 * <p>Descriptions are built and stored at once, in the calling thread; every callback comes
 * later on the engine thread, in the order the calls were made, and none comes after dispose.
 * The first setLocalDescription starts ICE gathering: one host candidate per media section, then
 * COMPLETE 150 ms after the call. Once both a local and a remote description are set the ICE
 * connection goes CHECKING, then CONNECTED. A remote description announces a remote stream
 * (onAddStream) the first time it has media, again when it first sends video, and again when it
 * drops video (no video section with a port); the remote video track delivers 640x480 frames.
 */
public class PeerConnection {

    private static final long CANDIDATE_DELAY_MS = 50;
    private static final long GATHERING_DELAY_MS = 150;
    private static final long CHECKING_DELAY_MS = 30;
    private static final long CONNECTED_DELAY_MS = 80;
    private static final long STATS_DELAY_MS = 50;
    private static final int REMOTE_FRAME_WIDTH = 640;
    private static final int REMOTE_FRAME_HEIGHT = 480;
    private static final AtomicInteger CONNECTIONS = new AtomicInteger();

    private final Observer observer;
    private final int number;
    private final int audioPort;
    private final int videoPort;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private long sessionVersion;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean gatheringStarted;
    private boolean connectingStarted;
    private MediaStream remoteStream;
    private int remoteStreamCount;
    private VideoSource remoteVideoSource;
    private volatile boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        number = CONNECTIONS.incrementAndGet();
        audioPort = 50000 + 2 * (number % 5000);
        videoPort = audioPort + 1;
    }

    /** Gives no observer callback. Returns false for a stream already added. */
    public synchronized boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) {
            return false;
        }
        return localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /** Remote candidates are accepted and ignored. */
    public void addIceCandidate(IceCandidate candidate) {
    }

    /**
     * Offers an audio section and, when video is sent or received, a video section after it.
     * Sending follows the local streams' tracks, receiving the constraints OfferToReceiveAudio
     * and OfferToReceiveVideo.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        boolean sendVideo = hasLocalVideo();
        boolean receiveVideo = isTrue(constraints, "OfferToReceiveVideo");
        List<Sdp.Section> sections = new ArrayList<>();
        boolean receiveAudio = isTrue(constraints, "OfferToReceiveAudio");
        sections.add(Sdp.local(Sdp.AUDIO, audioPort, hasLocalAudio(), receiveAudio));
        if (sendVideo || receiveVideo) {
            sections.add(Sdp.local(Sdp.VIDEO, videoPort, sendVideo, receiveVideo));
        }
        created(sdpObserver, SessionDescription.Type.OFFER, sections);
    }

    /**
     * Answers each audio and video section of the last remote description: media is sent where
     * there is a local track and the remote receives, and received where the constraints ask for
     * it and the remote sends. Fails when no remote description is set.
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null) {
            later(EngineThread.CALLBACK_DELAY_MS,
                    () -> sdpObserver.onCreateFailure("No remote description to answer"));
            return;
        }
        List<Sdp.Section> sections = new ArrayList<>();
        for (Sdp.Section offered : Sdp.read(remoteDescription.description)) {
            boolean audio = offered.kind.equals(Sdp.AUDIO);
            if (!audio && !offered.kind.equals(Sdp.VIDEO)) {
                continue;
            }
            boolean haveTrack = audio ? hasLocalAudio() : hasLocalVideo();
            String receiveKey = audio ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
            boolean wantMedia = isTrue(constraints, receiveKey);
            int port = offered.port == 0 ? 0 : (audio ? audioPort : videoPort);
            Sdp.Section answered = Sdp.local(offered.kind, port,
                    haveTrack && offered.receives(), wantMedia && offered.sends());
            if (offered.mid != null) {
                answered.mid = offered.mid;
            }
            sections.add(answered);
        }
        created(sdpObserver, SessionDescription.Type.ANSWER, sections);
    }

    /** Stores the description at once; the first call also starts ICE gathering. */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            later(EngineThread.CALLBACK_DELAY_MS,
                    () -> sdpObserver.onSetFailure("No local description"));
            return;
        }
        localDescription = sdp;
        SignalingState newState = sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
        boolean changed = changeSignalingState(newState);
        later(EngineThread.CALLBACK_DELAY_MS, () -> {
            if (changed) {
                observer.onSignalingChange(newState);
            }
            sdpObserver.onSetSuccess();
        });
        if (!gatheringStarted) {
            gatheringStarted = true;
            gatherCandidates(sdp.description);
        }
        connectIfReady();
    }

    /**
     * Stores the description at once. After onSetSuccess comes onAddStream when the description
     * brings a new remote stream (its media changed as the class comment says): one audio track
     * when it has audio, and one video track when it sends video.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            later(EngineThread.CALLBACK_DELAY_MS,
                    () -> sdpObserver.onSetFailure("No remote description"));
            return;
        }
        remoteDescription = sdp;
        SignalingState newState = sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
        boolean changed = changeSignalingState(newState);

        boolean audio = false;
        boolean video = false;
        boolean videoSection = false;
        for (Sdp.Section section : Sdp.read(sdp.description)) {
            audio |= section.kind.equals(Sdp.AUDIO) && section.port != 0;
            video |= section.kind.equals(Sdp.VIDEO) && section.sends();
            videoSection |= section.kind.equals(Sdp.VIDEO) && section.port != 0;
        }
        MediaStream previous = remoteStream;
        boolean newStream = previous == null ? (audio || video)
                : (video && previous.videoTracks.isEmpty()) || (!videoSection && !previous.videoTracks.isEmpty());
        MediaStream added = newStream ? createRemoteStream(audio, video) : null;
        MediaStream removed = newStream ? previous : null;
        later(EngineThread.CALLBACK_DELAY_MS, () -> {
            if (changed) {
                observer.onSignalingChange(newState);
            }
            sdpObserver.onSetSuccess();
            if (removed != null) {
                observer.onRemoveStream(removed);
            }
            if (added != null) {
                observer.onAddStream(added);
            }
        });
        connectIfReady();
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * Answers on the engine thread with one report whose id contains "ssrc", holding
     * packetsReceived and packetsLost totals that rise with every answer for the track.
     */
    public void getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // Each answer adds a fixed 250 received and 2 lost packets in this stub, whereas a real
        // WebRTC engine reports the packet counts it actually measured.
        later(STATS_DELAY_MS, () -> {
            // Only the engine thread touches the totals.
            track.packetsReceived += 250;
            track.packetsLost += 2;
            StatsReport.Value[] values = {
                new StatsReport.Value("packetsReceived", Integer.toString(track.packetsReceived)),
                new StatsReport.Value("packetsLost", Integer.toString(track.packetsLost))
            };
            StatsReport report = new StatsReport("ssrc_" + track.id() + "_recv", values);
            statsObserver.onComplete(new StatsReport[] {report});
        });
    }

    /** Stops the remote video; no callback comes afterwards. */
    public synchronized void dispose() {
        disposed = true;
        localStreams.clear();
        if (remoteVideoSource != null) {
            remoteVideoSource.dispose();
        }
    }

    private void created(SdpObserver sdpObserver, SessionDescription.Type type,
            List<Sdp.Section> sections) {
        String text = Sdp.write(sessionId, sessionVersion++, sections);
        SessionDescription description = new SessionDescription(type, text);
        later(EngineThread.CALLBACK_DELAY_MS, () -> sdpObserver.onCreateSuccess(description));
    }

    private boolean changeSignalingState(SignalingState newState) {
        boolean changed = newState != signalingState;
        signalingState = newState;
        return changed;
    }

    private void gatherCandidates(String description) {
        List<IceCandidate> candidates = new ArrayList<>();
        List<Sdp.Section> sections = Sdp.read(description);
        for (int index = 0; index < sections.size(); index++) {
            Sdp.Section section = sections.get(index);
            if (section.candidate != null) {
                String mid = section.mid != null ? section.mid : section.kind;
                candidates.add(new IceCandidate(mid, index, section.candidate));
            }
        }
        later(CANDIDATE_DELAY_MS, () -> {
            for (IceCandidate candidate : candidates) {
                observer.onIceCandidate(candidate);
            }
        });
        later(GATHERING_DELAY_MS, () -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    private void connectIfReady() {
        if (connectingStarted || localDescription == null || remoteDescription == null) {
            return;
        }
        connectingStarted = true;
        later(CHECKING_DELAY_MS, () -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        later(CONNECTED_DELAY_MS, () -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    }

    private MediaStream createRemoteStream(boolean audio, boolean video) {
        if (remoteVideoSource != null) {
            remoteVideoSource.dispose();
            remoteVideoSource = null;
        }
        remoteStreamCount++;
        String suffix = number + "_" + remoteStreamCount;
        remoteStream = new MediaStream("remote_stream_" + suffix);
        if (audio) {
            remoteStream.addTrack(new AudioTrack("remote_audio_" + suffix));
        }
        if (video) {
            VideoTrack track = new VideoTrack("remote_video_" + suffix);
            remoteVideoSource = new VideoSource();
            remoteVideoSource.addTrack(track);
            remoteVideoSource.startFrames(REMOTE_FRAME_WIDTH, REMOTE_FRAME_HEIGHT);
            remoteStream.addTrack(track);
        }
        return remoteStream;
    }

    private boolean hasLocalAudio() {
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasLocalVideo() {
        for (MediaStream stream : localStreams) {
            if (!stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTrue(MediaConstraints constraints, String key) {
        return constraints != null && constraints.isTrue(key);
    }

    /** Runs the callback on the engine thread unless this connection is disposed by then. */
    private void later(long delayMs, Runnable callback) {
        EngineThread.schedule(() -> {
            if (!disposed) {
                callback.run();
            }
        }, delayMs);
    }

    /**
     * An ICE server address with optional credentials. The stand-in contacts no server.
     */
    public static class IceServer {

        private final String uri;
        private final String username;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            // The password is dropped here, so this stub never uses credentials, whereas a real
            // WebRTC engine passes them to TURN servers that require authentication.
            this.username = username;
        }

        @Override
        public String toString() {
            return uri + " [" + username + "]";
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER
    }

    public enum IceConnectionState {
        CHECKING, CONNECTED
    }

    public enum IceGatheringState {
        COMPLETE
    }

    /**
     * Told of the connection's events, always on the engine thread.
     */
    public interface Observer {

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }
}
