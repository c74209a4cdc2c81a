/*
 * Wraps one peer connection for a call and links it to the call manager and the current call. The
 * constructor takes the shared factory, and createPeerConnection builds the connection and
 * attaches local media. The offer and answer methods refresh tracks, build receive constraints and
 * hand the created SDP to observers that install it as the local description. Remote SDP and ICE
 * candidates are fed in from outside. The observer callbacks report ICE progress, send gathered
 * candidates out, attach the remote video renderer and start statistics. The streams table holds
 * the local and remote stream under fixed keys and is shared with the statistics monitor.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.acbrtc.DataChannel;
import org.acbrtc.EglBase;
import org.acbrtc.IceCandidate;
import org.acbrtc.MediaConstraints;
import org.acbrtc.MediaStream;
import org.acbrtc.PeerConnection;
import org.acbrtc.PeerConnectionFactory;
import org.acbrtc.RtpReceiver;
import org.acbrtc.SdpObserver;
import org.acbrtc.SessionDescription;
import org.acbrtc.VideoRenderer;
import org.acbrtc.VideoTrack;

/**
 * Peer connection client implementation.
 *
 */
class PeerConnectionClient implements PeerConnection.Observer {

  private static final String TAG = "PeerConnectionClient";

  /**
   * Holds the local stream under "local_media_stream" and the remote one under
   * "remote_media_stream". It is handed to CallStatisticsMonitor and cleared by
   * closePeerConnection, and it stays null when the constructor returns early.
   */
  private Hashtable<String, MediaStream> streams = null;

  private PeerConnectionFactory peerConnectionFactory;
  private PeerConnection peerConnection;

  // video related
  private int cameraIndex;
  private VideoRenderer remoteRenderer;
  private Context context;

  private CallImpl currentCall;
  private PhoneImpl callManager;
  private RendererView remoteView;

  private LocalMediaManager mediaManager;
  private CallStatisticsMonitor statsMonitor;

  /**
   * Set to true by createPeerConnection and again when the gathering state reaches COMPLETE;
   * nothing in this class sets it to false.
   */
  public boolean iceGatheringDone;

  /**
   * Constructs a PeerConnectionClient.
   *
   * @param context The application Context.
   */
  public PeerConnectionClient(Context context, PhoneImpl callManager) {
    Log.d(TAG, "Constructor");
    this.callManager = callManager;

    //Initialize the factory
    try {
      // createFactory returns the holder's single cached factory, so every client shares one
      // factory instance. On failure the constructor returns early, leaving mediaManager, streams
      // and context unset.
      peerConnectionFactory = PeerConnectionFactoryHolder.getInstance().createFactory(context);
    } catch (RuntimeException re) {
      Log.e(TAG, "Failed to get PeerConnectionFactory. Error Details: " + re);
      re.printStackTrace();
      return;
    }

    if (peerConnectionFactory == null) {
      Log.e(TAG, "Failed to initialize PeerConnectionFactory");
      return;
    }

    Log.d(TAG, "PeerConnectionFactory creation success");
    mediaManager = LocalMediaManager.getInstance();
    // The camera index is read once here. Later changes arrive only through setCameraIndex and
    // take effect the next time local video is created.
    cameraIndex = callManager.getCameraIndex();
    streams = new Hashtable<String, MediaStream>();

    this.context = context;
  }

  /**
   * Destroy the peer connection.
   */
  public void destroy() {
    Log.d(TAG, "destroy");
    closePeerConnection();
  }

  /**
   * set the RendererView for the remote view.
   * @param remoteView
   */
  void setRemoteVideoView(RendererView remoteView) {
    Log.d(TAG, "setRemoteVideoView " + peerConnection);
    // Looked up before the branch so that the null-view path can detach the renderer from the
    // current remote stream.
    MediaStream stream = streams.get("remote_media_stream");
    // A new view is wired up at once only when a connection and a remote stream already exist;
    // otherwise onAddStream attaches the renderer when the remote stream arrives.
    if (remoteView != null) {
      this.remoteView = remoteView;
      if (peerConnection != null) {
        Log.d(TAG, "setRemoteVideoView stream " + stream);
        if (stream != null) {
          addRemoteVideoRenderer(stream);
        }
      }
    } else {
      // A null view tears everything down: the renderer is removed from the remote track and
      // disposed, then the previous view is destroyed.
      removeVideoRenderer(stream);
      if (this.remoteView != null) {
        this.remoteView.destroy();
      }
      this.remoteView = null;
    }
  }


  /**
   * Creates a peer connection with the given list of ICE servers and adds
   * the local media stream to it.
   *
   * @param audioDirection
   * @param videoDirection
   * @param call
   * @param iceServers
   * @return boolean success flag
   */
  public synchronized boolean createPeerConnection(MediaDirection audioDirection, MediaDirection videoDirection, CallImpl call, List<PeerConnection.IceServer> iceServers) {

    Log.d(TAG, "createPeerConnection " + iceServers);

    // Repeated calls keep the existing connection and return true without applying the new
    // directions or the new call.
    if (peerConnection != null) {
      Log.v(TAG, "A peer connection already exists");
      return true;
    }

    iceGatheringDone = true;

    // Set default STUN servers in case new url not specified
    if (iceServers == null) {
      iceServers = new Vector<>();
    }

    // With no servers supplied, a single public STUN server is used. An empty list passed in by
    // the caller gets the server added to that same list, and a non-empty list is used as is.
    if (iceServers.isEmpty()) {
      PeerConnection.IceServer server = new PeerConnection.IceServer("stun:stun.l.google.com:19302");
      iceServers.add(server);
    }

    // enable DTLS
    MediaConstraints constraints = new MediaConstraints();
    constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

    // This object is registered as the connection's observer, so the callbacks below fire for this
    // connection.
    peerConnection = peerConnectionFactory.createPeerConnection(iceServers, constraints, this);

    if (peerConnection == null) {
      Log.e(TAG, "createPeerConnection failed");
      return false;
    }

    Log.d(TAG, "mPeerConnection=" + peerConnection);

    // A failure inside addLocalMediaStream is only logged; createPeerConnection still returns
    // true.
    addLocalMediaStream(audioDirection, videoDirection);

    // Without an explicit call, the call manager's current call becomes the target of the ICE,
    // remote-stream and state callbacks.
    if (call == null){
      this.currentCall = callManager.getCurrentCall();
    } else {
      this.currentCall = call;
    }

    return true;
  }

  /**
   * Obtains local streams from LocalMediaManager and adds one of them to the connection. When both
   * directions can send, the video stream overwrites the audio one in the local variable, so the
   * video stream is the one added. A failed audio or video step returns without adding anything.
   * For example, audio that can send with video that cannot adds the audio stream.
   */
  private void addLocalMediaStream(MediaDirection audioDirection, MediaDirection videoDirection) {
    MediaStream stream = null;
    if (audioDirection.canSend()) {
      stream = mediaManager.getOrCreateLocalAudioStream(peerConnectionFactory);
      if ((stream == null) || (stream.audioTracks == null) || (stream.audioTracks.isEmpty())) {
        Log.e(TAG, "createPeerConnection create audio stream failed");
        return;
      }
    }

    if (videoDirection.canSend()) {

      EglBase.Context renderEGLContext = PhoneImpl.getEglBase().getEglBaseContext();
      // createFactory returns the holder's cached instance, so the hardware acceleration options
      // are set on the same factory the connection uses, with the shared EGL context given for
      // both context arguments.
      PeerConnectionFactory localFactory = PeerConnectionFactoryHolder.getInstance().createFactory(context);
      localFactory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);

      stream = mediaManager.getOrCreateLocalVideoStream(peerConnectionFactory, cameraIndex, callManager);
      if ((stream == null) || (stream.videoTracks == null) || (stream.videoTracks.isEmpty())) {
        Log.e(TAG, "createPeerConnection create video stream failed");
        return;
      }
    }
    
    // Reached with null only when neither direction can send.
    if (stream == null) {
      Log.e(TAG, "Failed to create local media stream.");
      return;
    }

    Log.d(TAG, "stream=" + stream);
    // The stream is recorded under "local_media_stream" only if the connection accepted it;
    // closePeerConnection reads it back from there.
    if (peerConnection.addStream(stream)) {
      streams.put("local_media_stream", stream);
      Log.d(TAG, "setLocalMediaStream finished");
    } else {
      Log.e(TAG, "Adding local media stream to peer connection failed");
    }
  }

  /**
   * remove the renderer
   * @param stream
   */
  private void removeVideoRenderer(MediaStream stream) {
    if (stream == null) {
      return;
    }
    if ((stream != null) && !stream.videoTracks.isEmpty()) {
      VideoTrack vt = stream.videoTracks.get(0);
      if ((vt != null) && (remoteRenderer != null)) {
        Log.d(TAG, "Removing renderer: " + remoteRenderer);
        // The renderer is detached from the first video track before it is disposed. The field is
        // cleared so that addRemoteVideoRenderer creates a fresh one.
        vt.removeRenderer(remoteRenderer);
        remoteRenderer.dispose();
        remoteRenderer = null;
      }
    }
  }

  /**
   * Create the remote VideoSurfaceView
   * @param stream
   */
  private void addRemoteVideoRenderer(MediaStream stream){
    Log.d(TAG, "addRemoteVideoRenderer");
    if (remoteView == null) {
      Log.d(TAG, "UI remote video view is null");
      return;
    }

    if ((stream.videoTracks == null)
          || (stream.videoTracks.size() <= 0)) {
      return;
    }

    Log.d(TAG, "Adding REMOTE video renderer " + stream.videoTracks.size());
    VideoTrack vt = stream.videoTracks.get(0);
    if (vt != null) {
      // Any previous renderer is released first, so only one renderer stays attached to the remote
      // track.
      removeVideoRenderer(stream);

      Log.d(TAG, "Adding REMOTE video renderer");
      // The view supplies the frame sink for the remote side. The VideoRenderer wraps it and is
      // kept in remoteRenderer so it can be removed later.
      VideoRenderer.Callbacks callbacks = remoteView.createCallbacks(RendererView.Side.REMOTE);
      remoteRenderer = new VideoRenderer(callbacks);
      vt.addRenderer(remoteRenderer);
    } else {
      Log.w(TAG, "the video track is null");
    }
  }

  /**
   * Closes the peer connection.
   */
  public synchronized void closePeerConnection() {
    Log.d(TAG, "closePeerConnection");
    if (peerConnection == null) {
      return;
    }

    // Tells the call that its remote stream is gone before local state is dropped.
    if (currentCall != null){
      currentCall.onRemoteMediaStream(null);
    }

    // The local stream is read before the table is cleared, because the ongoing-call branch still
    // needs it for removeStream.
    MediaStream stream = streams.get("local_media_stream");
    if (streams != null) {
      streams.clear();
    }

    if (this.remoteView != null) {
      this.remoteView.destroy();
    }

    this.remoteView = null;

    // More than one remote stream known to the call manager is treated as another ongoing call, as
    // the log below reports.
    boolean alreadyOngoingCall = callManager.getRemoteStreams().size() > 1;

    if (statsMonitor != null){
      statsMonitor.stop();
      statsMonitor = null;
    }

    // With no other call, both the connection and the local media manager are disposed, and
    // mediaManager is left null for this client.
    if (!alreadyOngoingCall) {
      stream = null;
      peerConnection.dispose();
      peerConnection = null;
      mediaManager.dispose();
      mediaManager = null;
    } else {
      Log.i(TAG, "There is still an ongoing call");

      // With another call active, only this connection's local stream is detached before disposal,
      // and the media manager is kept.
      peerConnection.removeStream(stream);
      peerConnection.dispose();
      peerConnection = null;
    }
  }

  /**
   * Logs signaling state changes.
   */
  @Override
  public void onSignalingChange(PeerConnection.SignalingState sigState) {
    Log.v(TAG, "onSignalingChange: "+sigState.name());
  }

  /**
   * Pass the states changes to the call event handler.
   */
  @Override
  public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnState) {
    Log.v(TAG, "onIceConnectionChange: "+iceConnState.name());

    // Only CONNECTED is acted on; every other state is just logged.
    if (iceConnState == PeerConnection.IceConnectionState.CONNECTED) {

      if (currentCall != null){
        currentCall.setIceConnected(true);
        currentCall.updateStatus();
      }
    }
  }

  /**
   * Ignored; only logged.
   */
  @Override
  public void onIceConnectionReceivingChange(boolean receiving) {
    Log.v(TAG, "onIceConnectionReceivingChange: receiving="+receiving);
  }

  /**
   * onIceGatheringChange Monitors if Async ICE gathering is done.
   */
  @Override
  public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    Log.d(TAG, "onIceGatheringChange: "+state.name());

    if (state == PeerConnection.IceGatheringState.COMPLETE) {
      iceGatheringDone =  true;
    }
  }

  /**
   * <code>onIceCandidate</code> used to gather async Ice candidates.
   */
  @Override
  public void onIceCandidate(IceCandidate candidate) {
    Log.v(TAG, "onIceCandidate received " + candidate);
    // Each gathered candidate goes to the call manager together with the current call; a null
    // candidate is ignored.
    if (candidate != null) {
      callManager.onIceCandidate(currentCall, candidate);
    }
  }

  @Override
  public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    Log.v(TAG, "onIceCandidatesRemoved: " + Arrays.toString(candidates));
  }

  /**
   * Adds an ICE candidate received from the remote peer to the peer connection.
   * @param candidate
   */
  public void addRemoteIceCandidate(IceCandidate candidate) {
    Log.v(TAG, "onRemoteIceCandidate received " + candidate);
    if (candidate != null) {
      // Candidates that arrive before createPeerConnection or after closing are dropped without
      // notice.
      if(peerConnection != null) {
        peerConnection.addIceCandidate(candidate);
      }
    }
  }

  @Override
  public void onRenegotiationNeeded() {
    Log.v(TAG, "onRenegotiationNeeded");
  }

  /**
   * onAddStream called when the remoteSDP is received from the remote peer, call
   * onRemoteMediaStream to indicate CallImpl renegotiation
   * @param stream
   */
  @Override
  public void onAddStream(MediaStream stream){
    Log.d(TAG, "onAddStream: "+stream.toString());

    // Each flag is true only for exactly one track; zero tracks or several tracks count as off.
    boolean remoteAudio = (stream.audioTracks.size() == 1);
    boolean remoteVideo = (stream.videoTracks.size() == 1);

    Log.d(TAG, "onAddStream 2: " + currentCall);
    if (currentCall != null) {
      boolean bSetupRemoteVideo = true;
      // updateRemoteMedia is called only when either flag differs from the call's state. For
      // example, remote audio present with isRemoteAudioOn false gives !true == false, which is
      // true. Its result decides whether the renderer is attached; when nothing differs, the
      // renderer is attached for any video.
      if (!remoteAudio == currentCall.isRemoteAudioOn() || !remoteVideo == currentCall.isVideoEnabled()) {
        bSetupRemoteVideo = currentCall.updateRemoteMedia(remoteAudio, remoteVideo);
      }

      if (remoteVideo && bSetupRemoteVideo) {
        Log.v(TAG, "Got a new remote video stream.");
        addRemoteVideoRenderer(stream);
      }

      // The stream is recorded and reported even when no renderer was attached, so
      // setRemoteVideoView can attach one later. Nothing here happens when there is no current
      // call.
      streams.put("remote_media_stream", stream);
      currentCall.onRemoteMediaStream(stream);

      // One monitor is kept per connection. closePeerConnection stops and clears it, so the next
      // connection gets a new one.
      if (statsMonitor == null){
        statsMonitor = new CallStatisticsMonitor(peerConnection, streams, currentCall, context);
        statsMonitor.start();
      } else {
        Log.i(TAG, "Using existing CallStatisticsMonitor after new remote stream added.");
      }
    }
  }

  @Override
  public void onAddTrack(RtpReceiver recv, MediaStream[] streams) {
    Log.v(TAG, "onAddTrack: recv=" + recv +", streams=" + Arrays.toString(streams));
  }

  @Override
  public void onDataChannel(DataChannel dataChannel) {
    Log.v(TAG, "onDataChannel: "+dataChannel);
  }

  @Override
  public void onRemoveStream(MediaStream stream){
    Log.v(TAG, "onRemoveStream: "+stream.toString());
  }

  public void createOffer(MediaDirection audioDirection,
                          MediaDirection videoDirection) {
    createOffer(audioDirection, videoDirection, null);
  }

  /**
   * Shared path for normal and hold offers, synchronized with createPeerConnection and
   * closePeerConnection. Without a connection it returns at once, and the observer is never
   * called.
   */
  private synchronized void createOfferInternal(final MediaDirection audioDirection,
                          MediaDirection videoDirection, SdpObserver observer) {

    if (peerConnection == null) {
      return;
    }

    mediaManager.updateTracks(callManager, peerConnectionFactory, audioDirection, videoDirection);
    MediaConstraints constraints = createMediaConstraints(audioDirection, videoDirection);
    peerConnection.createOffer(observer, constraints);
  }

  public void createOffer(MediaDirection audioDirection,
                          MediaDirection videoDirection, SdpObserver observer) {
    Log.d(TAG, "createOffer: " + audioDirection + ", Video:" + videoDirection);

    // The caller's observer is wrapped so the created offer is installed as the local description
    // first; a null observer is allowed.
    createOfferInternal(audioDirection, videoDirection, new LocalDescriptionObserver(observer));
  }

  public void createHoldOffer(MediaDirection audioDirection,
                          MediaDirection videoDirection, SdpObserver observer) {
    Log.d(TAG, "createHoldOffer: " + audioDirection + ", Video:" + videoDirection);

    // The hold observer rewrites all media directions in the SDP to inactive before setting it.
    createOfferInternal(audioDirection, videoDirection, new HoldDescriptionObserver(observer));
  }

  /**
   * Only the receive side of each direction matters. For example, audio that can receive with
   * video that cannot gives OfferToReceiveAudio "true" and OfferToReceiveVideo "false", both as
   * mandatory constraints.
   */
  private MediaConstraints createMediaConstraints(MediaDirection audioDirection, MediaDirection videoDirection) {
    String audioParam = audioDirection.canReceive() ? "true" : "false";
    String videoParam = videoDirection.canReceive() ? "true" : "false";

    MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", audioParam));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", videoParam));

    return constraints;
  }

  public String  getLocalSdp(){
    String sdp = null;

    // Returns null before createPeerConnection, after closing, or before any local description has
    // been set.
    if(peerConnection != null){
      SessionDescription sd = peerConnection.getLocalDescription();
      if (sd != null) {
        sdp = sd.description;
      }
    }

    return sdp;
  }

  public void setRemoteDescription(String type, String sdp) {
    Log.d(TAG, "setRemoteDescription");
    if (peerConnection == null) {
      Log.w(TAG, "Cannot set the remote description on a null PeerConnection");
      return;
    }


    SessionDescription description = null;
    // A null type yields a null description, which is still passed to the connection.
    if (type != null) {
      description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
    }
    // The wrapper has no delegate, so the set result is only logged, and only on failure.
    peerConnection.setRemoteDescription(new LocalDescriptionObserver(null), description);
  }

  public void createAnswer(MediaDirection audioDir, MediaDirection videoDir, SdpObserver observer) {
    Log.d(TAG, "createAnswer - Audio: " + audioDir + ", Video:" + videoDir);

    // Same track update and receive constraints as an offer; the wrapping observer installs the
    // created answer as the local description.
    mediaManager.updateTracks(callManager, peerConnectionFactory, audioDir, videoDir);

    MediaConstraints constraints = createMediaConstraints(audioDir, videoDir);

    Log.d(TAG, "pc createAnswer with constraints: "+ constraints);

    peerConnection.createAnswer(new LocalDescriptionObserver(observer), constraints);
  }


  public void createForcedHoldAnswer(MediaDirection audioDir, MediaDirection videoDir, SdpObserver observer){
    Log.d(TAG, "createForcedHoldAnswer: " + audioDir + ", Video:" + videoDir);

    mediaManager.updateTracks(callManager, peerConnectionFactory, audioDir, videoDir);

    MediaConstraints constraints = createMediaConstraints(audioDir, videoDir);

    Log.d(TAG, "pc createAnswer with constraints: "+ constraints);

    // The hold observer rewrites every direction in the created answer to inactive before
    // installing it.
    peerConnection.createAnswer(new HoldDescriptionObserver(observer), constraints);
  }

  /**
   * Sets the local camera
   *
   * @param cameraIndex
   */
  public void setCameraIndex(int cameraIndex) {
    this.cameraIndex = cameraIndex;
  }

  /**
   * SDP observer passed to createOffer, createAnswer and setRemoteDescription.
   * On a created description it sets it as the local description on the peer connection
   * and forwards every callback to the wrapped delegate, if any.
   */
  class LocalDescriptionObserver implements SdpObserver {
    /**
     * The caller's observer. It may be null, in which case results are only logged.
     */
    protected SdpObserver delegate;

    public LocalDescriptionObserver(SdpObserver delegate) {
      this.delegate = delegate;
    }

    @Override
    public void onCreateFailure(String reason) {
      Log.w(TAG, "Failed to create SDP: "+reason);
      if(delegate != null) {
        delegate.onCreateFailure(reason);
      }
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
      // Passing this as the set observer routes the later set result through onSetSuccess or
      // onSetFailure below. The delegate therefore receives the set result as well as
      // onCreateSuccess.
      peerConnection.setLocalDescription(this, sdp);

      if(delegate != null) {
        delegate.onCreateSuccess(sdp);
      }
    }

    @Override
    public void onSetFailure(String reason) {
      Log.w(TAG, "Failed to set SDP: "+reason);
      if(delegate != null) {
        delegate.onSetFailure(reason);
      }
    }

    @Override
    public void onSetSuccess() {
      if(delegate != null) {
        delegate.onSetSuccess();
      }
    }
  }

  class HoldDescriptionObserver extends LocalDescriptionObserver {

    public HoldDescriptionObserver(SdpObserver delegate) {
      super(delegate);
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {

      String description = sdp.description;
      // Plain text replacement over the whole SDP, so every occurrence in every media section
      // changes; for example "a=sendrecv" becomes "a=inactive".
      String holdSDP = description.replace("sendrecv", "inactive");
      holdSDP = holdSDP.replace("sendonly", "inactive");
      holdSDP = holdSDP.replace("recvonly", "inactive");

      peerConnection.setLocalDescription(this, new SessionDescription(sdp.type, holdSDP));

      if(delegate != null) {
        // The delegate receives the description as created, not the rewritten text. Once the set
        // succeeds, getLocalSdp returns the rewritten form.
        delegate.onCreateSuccess(sdp);
      }
    }
  }

}
