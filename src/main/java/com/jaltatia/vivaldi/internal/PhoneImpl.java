/*
 * Runs the call side of a signaling client: it registers a handler for each server message type,
 * keeps the list of calls with the first one treated as current, and turns offers, answers,
 * errors, hold and end events into changes on CallImpl objects and their PeerConnectionClient. Two
 * strategies share this code, chosen from the server version: standard calls wait for ICE
 * gathering and send one complete OFFER, while trickle ICE calls first wait for a CALL_CONFIG
 * holding that call's ICE servers and then send each candidate separately once connected. Several
 * threads share the calls list, the callConfigs map, the trickleIce flag and outboundOfferPending,
 * which marks our own offer as outstanding so that an incoming OFFER can be recognised as glare.
 * Outgoing SDP can get an imageattr line for video senders and a zeroed video port for calls
 * without video. Camera and resolution settings come from CameraCapabilityScanner and set the send
 * size written into that line.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

import lombok.SneakyThrows;

import org.acbrtc.EglBase;
import org.acbrtc.IceCandidate;
import org.acbrtc.PeerConnection;
import org.acbrtc.SdpObserver;
import org.acbrtc.SessionDescription;

/**
 * Serves the app as its media session and also listens for native phone calls; the superclass
 * routes each incoming server message type to the handler registered for it in the constructor.
 */
public class PhoneImpl extends ServerMessageClient<MediaListener> implements MediaSession, PhoneCallListener {

	protected int preferredCamera = 0;
	/**
	 * Requested capture size; getClosestResolution maps it onto the nearest size the current
	 * camera reports.
	 */
	protected Resolution resolution = Resolution.RESOLUTION_640x480;
	/**
	 * Preferred frame rate, handed to pickClosestFrameRate when a rate is chosen.
	 */
	protected int frameRate = 30;
	/**
	 * Display name that arrived before its call existed; handleOffer applies it once the call
	 * appears and then clears it.
	 */
	protected String remoteDisplayName;
	protected AudioDeviceManager audioManager;

	/**
	 * Polls ICE gathering in standard mode; each new check replaces it, and the task sets it to
	 * null once gathering is done.
	 */
	private Timer candidateCheckTimer = new Timer();
	/**
	 * One timer carries every trickle candidate send task; once destroy cancels it, Timer rejects
	 * any further schedule call on it.
	 */
	private Timer iceCandidateSendTimer = new Timer();
	/**
	 * Calls in creation order; index 0 is treated as the current call, and createCall refuses a
	 * new call while the list is not empty.
	 */
	private final ArrayList<Call> calls = new ArrayList<Call>();
	public final ArrayList<MediaListener> mediaListeners;
	private CameraCapabilityScanner cameraManager;
	protected Context context;
	private PhoneStateMonitor phoneMonitor;
	/**
	 * Set when an OFFER goes out and cleared by an accepted ANSWER or by glare handling; an OFFER
	 * that arrives while it is set is treated as glare rather than renegotiation.
	 */
	private volatile boolean outboundOfferPending;
	/**
	 * Timer of the most recently scheduled delayed failure, kept so that the BUSY, TIMEOUT,
	 * NOTFOUND and MEDIA_UNAVAILABLE paths can cancel it.
	 */
	protected Timer generalErrorTimer;
	/**
	 * ICE servers per call id from CALL_CONFIG messages; trickle calls and trickle offers wait for
	 * an entry here before building their peer connection, while other threads poll it, hence the
	 * concurrent map.
	 */
	private Map<String, List<PeerConnection.IceServer>> callConfigs = new ConcurrentHashMap<String, List<PeerConnection.IceServer>>();
	/**
	 * Camera used for capture; starts as the front-facing index and is updated by setCamera.
	 */
	private int cameraIndex;
	/**
	 * One EGL context shared by all instances and created on first use.
	 */
	private static EglBase eglBase;
	/**
	 * Server major version; 2 or more selects trickle ICE. It is volatile because it is written on
	 * the message side and read when calls are created.
	 */
	private volatile int swiftVersion = 0;
	/**
	 * Strategy of the most recent createCall or incoming offer; it then decides how candidates,
	 * peer connections and offer handling behave for every call.
	 */
	private boolean trickleIce = false;

	/**
	 * Message handlers are registered first. The LocalMediaManager gets the context before cameras
	 * are scanned and audio starts, and the native phone monitor starts last and reports back to
	 * this object through onPhoneCallStarted.
	 */
	public PhoneImpl(Context context, ServerMessageManager serverMessageManager) {
		super(serverMessageManager);

		Log.d("PhoneImpl", "Constructor");
		mediaListeners = new ArrayList<MediaListener>();
		this.context = context;
		remoteDisplayName = null;
		trickleIce = false;
		registerMessageHandlers();
		this.cameraManager = new CameraCapabilityScanner();

		Log.d("PhoneImpl", "Setting the application context in the LocalMediaManager");
		LocalMediaManager.getInstance().setContext(context);

		// The front camera index is taken before settings discovery, so getCurrentCameraSettings
		// has a key to look up later.
		cameraIndex = this.cameraManager.getFrontFacingCameraIndex();

		this.cameraManager.discoverSupportedSettings(context);

		audioManager = AudioManagerFactory.create(context);

		Log.d("PhoneImpl", "Starting the audio manager...");
		audioManager.start();

		phoneMonitor = new PhoneStateMonitor(this.context, this);
		phoneMonitor.start();
	}

	/**
	 * Creates the shared EGL context on the first call and returns that same object afterwards.
	 */
	static EglBase getEglBase() {
		if (eglBase == null) {
			eglBase = EglBase.create();
		}
		return eglBase;
	}

	/**
	 * Binds each server message type to its handler; each handler is given this phone.
	 */
	private void registerMessageHandlers() {
		registerHandler("ANSWER", new RemoteSdpMessageHandler(this));
		registerHandler("OFFER", new OfferMessageHandler(this));
		registerHandler("OFFER_REQUEST", new OfferRequestHandler(this));
		registerHandler("DISPLAYNAME", new DisplayNameHandler(this));
		registerHandler("END", new CallEndHandler(this));
		registerHandler("ERROR", new CallErrorHandler(this));
		registerHandler("RINGING", new CallRingingMessageHandler(this));
		registerHandler("ESTABLISHED", new CallEstablishedHandler(this));
		registerHandler("PING", new PingHandler(this));
		registerHandler("ICE_CANDIDATE", new IceCandidateHandler(this));
		registerHandler("CALL_CONFIG", new  CallConfigMessageHandler(this));
		registerHandler("REMOTE_HELD", new RemoteHeldHandler(this));
		registerHandler("REMOTE_UNHELD", new RemoteUnheldHandler(this));
	}

	/**
	 * Destroys every call's peer connection before dropping the list, then stops both timers and
	 * the native call monitor. Afterwards onIceCandidate would schedule on a cancelled timer, so
	 * destroy has to be the last call made on the phone.
	 */
	public void destroy() {
		Log.d("PhoneImpl", "destroy");
		this.remoteDisplayName = null;

		if (this.callConfigs != null) this.callConfigs.clear();
		// Peer connections are destroyed while the list still holds the calls; clearCalls then
		// drops them without any further per-call cleanup.
		for (Call call : this.calls) {
			((CallImpl) call).getPeerConnectionClient().destroy();
		}
		clearCalls();

		// The timers' threads end with the phone.
		iceCandidateSendTimer.cancel();
		// Read into a local because the check task can set the field to null from its own thread.
		Timer checkTimer = candidateCheckTimer;
		if (checkTimer != null) checkTimer.cancel();

		audioManager.isHeadsetConnected();

		// Stopping the monitor keeps native calls from reaching a destroyed phone.
		if (phoneMonitor != null) {
			phoneMonitor.stop();
			phoneMonitor = null;
		}
	}

	/**
	 * A native phone call ends every call. The loop runs over a copy so that it stays valid if
	 * ending a call removes it from the list.
	 */
	@Override
	public void onPhoneCallStarted() {
		if (this.calls.size() > 0) {
			for (Call thisCall : new ArrayList<Call>(this.calls)) {
				Log.d("PhoneImpl", "PSTN call detected, ending call from " + thisCall.getRemoteName());
				thisCall.end();
			}
		}
	}

	public void clearCalls() {
		if (this.calls != null) {
			this.calls.clear();
		}
	}

	/**
	 * Incoming calls start with no remote name and no listener.
	 */
	private CallImpl startCall(String remoteName, MediaDirection audioDirection, MediaDirection videoDirection) {
		return newCallImpl(remoteName, audioDirection, videoDirection, null);
	}

	/**
	 * Creates the call with its own PeerConnectionClient and adds it to the list. In standard mode
	 * the peer connection is built at once with no ICE server list; in trickle mode building waits
	 * for the call's CALL_CONFIG, in getOrCreateCall or createTrickleIceCall.
	 */
	private CallImpl newCallImpl(String remoteName, MediaDirection audioDirection, MediaDirection videoDirection, CallListener listener) {

		Log.d("PhoneImpl", "create a new Call object cm" + " = " + this);
		CallImpl call = new CallImpl(null, remoteName, this, new PeerConnectionClient(this.context, this));

		if (listener != null) {
			call.addListener(listener);
		}

		this.calls.add(call);
		Log.d("PhoneImpl", "create a new Call object " + call + " - " + this.calls.size());

		if (!trickleIce) {
			cameraManager.discoverSupportedSettings(context);
			call.getPeerConnectionClient().createPeerConnection(audioDirection, videoDirection, call, null);
		}

		return call;
	}

	/**
	 * Returns the first call in the list, or null when there is none.
	 */
	CallImpl getCurrentCall() {
		Log.d("CallManager", "getCurrentCallImpl " + calls + " - " + calls.size() + " cm"+ "= " + this);
		return calls != null && !calls.isEmpty() ? (CallImpl) calls.get(0) : null;
	}

	/**
	 * Linear search by id. A null id or no match gives null. Each listed call's getId must be
	 * non-null, because equals is called on it.
	 */
	private CallImpl getCallById(String ID) {
		Log.d("CallManager", "getCallImplWithID " + calls + " - " + calls.size() + " - " + ID + " cm"+ "= " + this);
		CallImpl result = null;

		Log.d("PhoneImpl", "getCallImplWithID() - ID argument=" + ID);

		if (calls != null && ID != null) {

			Call call = null;
			for (Iterator<Call> it = calls.iterator(); it.hasNext();) {
				call = it.next();
				if (call.getId().equals(ID)) {
					result = (CallImpl) call;
					break;
				}
			}
		}

		if (result != null)
			return result;

		Log.d("PhoneImpl", "getCallImplWithID() -Failed to match callIds - returning null...");
		return null;
	}

	/**
	 * Sends END first, then closes the peer connection and drops the call; it serves both local
	 * hang-up and the ERROR path.
	 */
	public void endCall(Call call) {
		Log.d("PhoneImpl", "endCall " + call);
		sendMessage(SignalingMessages.buildEnd(call.getId()));
		cleanUpCall(call);
	}

	/**
	 * Hold works by renegotiation: a hold offer is created and sent like any other OFFER.
	 */
	public void holdCall(CallImpl call) {
		Log.d("PhoneImpl", "holdCall " + call);
		createAndSendHoldOffer(call);
	}

	/**
	 * Resume is a plain new offer built by createAndSendOffer.
	 */
	public void resumeCall(final CallImpl call) {
		Log.d("PhoneImpl", "resumeCall " + call);
		sendResume(call);
	}

	/**
	 * In standard mode the local SDP must carry all candidates, so the call moves on only once
	 * iceGatheringDone is set. Until then a timer polls every 500 ms after a 250 ms delay, calls
	 * considerState once and stops itself.
	 */
	public void considerCallWhenReady(final CallImpl call) {
		// progress the call once ICE candidate gathering is complete;
		// with trickle ICE there is no need to wait
		if (trickleIce) {
			considerState(call);
		} else {
			if (call.getPeerConnectionClient().iceGatheringDone) {
				considerState(call);
			} else {
				Log.w("PhoneImpl", "Ice candidate gathering is not complete yet, so we can't progress the call yet");
				// A check still running belongs to an earlier call, which a new one cannot overlap.
				Timer previousCheckTimer = candidateCheckTimer;
				if (previousCheckTimer != null) previousCheckTimer.cancel();
				candidateCheckTimer = new Timer();
				candidateCheckTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (call.getPeerConnectionClient().iceGatheringDone) {
							Log.i("PhoneImpl", "IceCandidateChecker::run - candidatesComplete");
							considerState(call);
							// The task stops its own timer so considerState runs only once for
							// each check; the field is then set to null, which destroy and the
							// next check both allow for.
							candidateCheckTimer.cancel();
							candidateCheckTimer.purge();
							candidateCheckTimer = null;
						}
					}
				}, 250, 500);
			}
		}
	}

	/**
	 * Does nothing until gathering is done; after that, the call's status and SDP state decide
	 * between offer and answer.
	 */
	protected void considerState(CallImpl call) {
		Log.d("PhoneImpl", "considerState");
		PeerConnectionClient peerConnectionClient = call.getPeerConnectionClient();
		if (peerConnectionClient != null && peerConnectionClient.iceGatheringDone) {
			// In SETUP or OFFERING the local SDP goes out as an OFFER. In any other state
			// createAndSendAnswer builds a new description and sends it as an ANSWER.
			if (call.getStatus() == CallStatus.SETUP || call.getSdpState() == CallImpl.SdpState.OFFERING) {
				sendOffer(call);
			} else {
				createAndSendAnswer(call);
			}
		} else {
			Log.v("PhoneImpl", "Waiting on candidates...");
		}
	}

	/**
	 * On glare the incoming OFFER is not applied; clearing the flag lets a later OFFER be handled
	 * as a renegotiation.
	 */
	private void handleGlare() {
		Log.d("PhoneImpl", "handleGlare");
		outboundOfferPending = false;
	}

	/**
	 * Each PING is answered with a PONG.
	 */
	public void handlePing() {
		Log.d("PhoneImpl", "Received a PING...sending PONG");
		sendMessage(SignalingMessages.buildPong());
	}

	/**
	 * For a new call the ready handler sends RINGING, applies the remote SDP and raises alerting.
	 * A display name received earlier is applied by a timer polling every 500 ms, because in
	 * trickle mode the call is created later on another thread.
	 */
	public void handleOffer(final String callID, final String remoteAddress, final String sdp) {
		Log.d("PhoneImpl", "handleOffer: callID= " + callID + " remoteParty=" + remoteAddress + " sdp=" + sdp);
		handleOfferWithPostRinging(callID, remoteAddress, sdp, new CallReadyHandler() {
			@Override
			public void onCallReady(CallImpl call) {
				Log.v("PhoneImpl", "handleOffer: handleSetup " + call);
				if (call != null) {
					sendRinging(call);
					call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);
					call.setStatus(CallStatus.ALERTING);
					call.notifyAlerting();
				}
			}
		});
		if (remoteDisplayName != null) {
			Log.d("PhoneImpl", "About to set display name of caller on call. RemoteDisplayName: " + remoteDisplayName);
			// The timer polls from time zero until a call with this id exists, then sets the name,
			// clears the stored value and cancels itself.
			final Timer displayNameTimer = new Timer("handleDisplayNameTimer");
			displayNameTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					CallImpl call = getCallById(callID);
					if (call == null) {
						Log.d("PhoneImpl", "Call not created yet, waiting little while before trying again...");
					} else {
						applyDisplayName(call, remoteDisplayName);
						remoteDisplayName = null;
						Log.d("PhoneImpl", "Display name has been set");
						displayNameTimer.cancel();
					}
				}
			}, 0, 500);
		} else {
			Log.d("PhoneImpl", "No display name to set on call");
		}
	}

	/**
	 * Renegotiation within an existing call. The remote SDP is set first because an answer is
	 * created against the current remote offer, and the created answer goes to sendAnswer
	 * unchanged, without an imageattr line.
	 */
	private void handleUpdatedOffer(CallImpl call, String sdp) {
		Log.d("PhoneImpl", "handleUpdatedOffer");
		Log.d("PhoneImpl", "Offer during call.  SDP was:\n" + sdp);
		
		call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);
		
		SdpObserver observer = new SdpObserverAdapter() {
			public void onCreateSuccess(SessionDescription sdp) {
				sendAnswer(call, sdp.description);
			}
		};
		
		// A held call whose offer carries sendrecv or recvonly gets a hold answer. Otherwise a
		// plain answer is created.
		if (call.isOnHold() && !lacksMediaDirection(sdp)) {
			// on hold and the offer names a media direction
			call.createHoldAnswer(observer);
		} else {
			call.createAnswer(observer);
		}
	}

	/**
	 * The server asks this side to make the offer. Past SETUP, a new offer (a hold offer if the
	 * call is held) goes out at once; otherwise the call alerts and RINGING is sent, and because
	 * the SDP state is OFFERING, considerState sends an offer when it is next called.
	 */
	public void handleOfferRequest(final String callId, String remoteAddress) {
		Log.d("PhoneImpl", "handleOfferRequest");

		CallImpl call = getOrCreateCall(callId, MediaDirection.SEND_AND_RECEIVE, MediaDirection.SEND_AND_RECEIVE);
		call.setRemoteAddress(remoteAddress);
		call.setSdpState(CallImpl.SdpState.OFFERING);

		// Relies on CallStatus order: any status declared after SETUP counts as a call already set
		// up.
		if (call.getStatus().ordinal() > CallStatus.SETUP.ordinal()) {
			if (call.isOnHold()) {
				createAndSendHoldOffer(call);
			} else {
				createAndSendOffer(call);
			}
		} else {
			call.notifyAlerting();
			sendRinging(call);
		}
	}

	/**
	 * The trickle choice is read again for every incoming offer from the current server version.
	 */
	private void handleOfferWithPostRinging(String callId, String remoteAddress, String sdp, CallReadyHandler handler) {
		trickleIce = useTrickleIce();
		Log.d("PhoneImpl", "handleOfferWithPostRingingCallback " + trickleIce);
		if (trickleIce) {
			handleOfferTrickleIce(callId, remoteAddress, sdp, handler);
		} else {
			handleOfferStandard(callId, remoteAddress, sdp, handler);
		}
	}

	/**
	 * UNINITIALIZED means getOrCreateCall has just made the call, so this offer opens it. In
	 * IN_CALL or MEDIA_PENDING the offer is a renegotiation unless our own offer is pending, which
	 * is glare. Any other state drops the offer with a warning.
	 */
	private void handleOfferStandard(String callId,	String remoteAddress, String sdp,	CallReadyHandler handler) {
		Log.d("PhoneImpl", "handleOfferWithPostRingingCallbackStandard mOutboundOfferPending=" + outboundOfferPending);
		CallImpl call = getOrCreateCall(callId, MediaDirection.SEND_AND_RECEIVE, MediaDirection.SEND_AND_RECEIVE);
		switch (call.getStatus()) {
			case UNINITIALIZED:
				Log.v("PhoneImpl", "Current(new) call state is UNINITIALIZED " + call);
				call.setRemoteAddress(remoteAddress);
				handler.onCallReady(call);
				break;
		
			case IN_CALL:
			case MEDIA_PENDING:
				if (outboundOfferPending) {
					handleGlare();
				} else {
					handleUpdatedOffer(call, sdp);
				}
				break;
			default:
				Log.w("PhoneImpl", "Received OFFER in wrong state");
				break;
		}
	}

	/**
	 * Runs on a new thread because it blocks: getOrCreateCall needs the call's ICE servers to
	 * build the peer connection, so it polls for them every 250 ms.
	 */
	private void handleOfferTrickleIce(final String callId, final String remoteAddress, final String sdp, final CallReadyHandler handler) {

		Log.d("PhoneImpl", "handleOfferWithPostRingingCallbackTrickleIce mOutboundOfferPending=" + outboundOfferPending);
		new Thread(new Runnable() {

			@Override
			public void run() {

				int waitCount = 0;
				// 40 polls of 250 ms give the 10 second limit; with no config by then the offer is
				// dropped and no call is created.
				while (callConfigs.get(callId) == null) {
					if (waitCount == 40) {
						Log.w("PhoneImpl", "No call configuration recieved after 10 seconds... ");
						return;
					}
					// Logs on every fourth poll, so about once a second.
					if (waitCount % 4 == 0) {
						Log.d("PhoneImpl", "Waiting for call configuration...");
					}
					waitCount++;
					try {Thread.sleep(250);} catch (InterruptedException e){}
				}

				CallImpl call = getOrCreateCall(callId, MediaDirection.SEND_AND_RECEIVE, MediaDirection.SEND_AND_RECEIVE);
				switch (call.getStatus()) {
				case UNINITIALIZED:
					Log.v("PhoneImpl", "Current(new) call state is UNINITIALIZED " + call);
					call.setRemoteAddress(remoteAddress);
					handler.onCallReady(call);
					break;

				case IN_CALL:
					Log.v("PhoneImpl", "Current call state is IN_CALL");
					if (outboundOfferPending) {
						handleGlare();
					} else {
						handleUpdatedOffer(call, sdp);
					}
					break;
				// In MEDIA_PENDING the offer is held back on another thread until the status
				// reaches IN_CALL, then handed to the standard path, which treats IN_CALL as
				// renegotiation or glare.
				case MEDIA_PENDING:

					Log.i("PhoneImpl", "Current call state is MEDIA_PENDING and we have received an OFFER");
					new Thread(new Runnable() {
						@Override
						public void run() {
							int i = 0;
							CallStatus currentStatus;
							// Polls every 250 ms with no time limit; any status at or after
							// IN_CALL ends the wait, but only IN_CALL itself leads to the offer
							// being handled.
							while ((currentStatus = call.getStatus()).ordinal() < CallStatus.IN_CALL.ordinal()) {
								try {Thread.sleep(250);} catch (InterruptedException e){}
								if (i % 4 == 0) {
									Log.d("PhoneImpl", "Waiting for call status of IN_CALL before handling OFFER (currently " + currentStatus + ")");
								}
								i++;
							}
							if (call.getStatus() == CallStatus.IN_CALL) {
								Log.i("PhoneImpl", "Call status now IN_CALL therefore handling OFFER");
								handleOfferStandard(callId, remoteAddress, sdp, handler);
							} else {
								Log.w("PhoneImpl", "Call status now " + currentStatus + "therefore NOT handling OFFER");
							}
						}
					}).start();
					break;
				default:
					Log.w("PhoneImpl", "Received OFFER in wrong state");
					break;
				}
			}
		}).start();
	}

	/**
	 * A plain substring test over the whole SDP text: true when neither sendrecv nor recvonly
	 * appears anywhere, as with an offer whose media are all sendonly or inactive.
	 */
	private boolean lacksMediaDirection(String sdp) {
		return !(sdp.contains("sendrecv") || sdp.contains("recvonly"));
	}

	/**
	 * An ANSWER is applied only while our offer is outstanding (OFFERED): the remote SDP is set,
	 * the state moves to ANSWERED and OK is sent. An unexpected ANSWER before setup completes is
	 * still acknowledged with OK; after setup it fails the call. Unknown ids are ignored.
	 */
	public void handleAnswer(String callID, String sdp) {
		Log.d("PhoneImpl", "handleAnswer");
		Log.d("PhoneImpl", "Received answer.  SDP was: \n" + sdp);
		final CallImpl call = getCallById(callID);

		if (call != null) {
			if (call.getSdpState() == CallImpl.SdpState.OFFERED) {
				call.getPeerConnectionClient().setRemoteDescription("ANSWER", sdp);
				call.setSdpState(CallImpl.SdpState.ANSWERED);
				call.updateStatus();

				sendOk(call);
				// Clearing the flag closes the glare window that sendOffer opened.
				outboundOfferPending = false;
			} else {
				if (!call.setupComplete) {
					sendOk(call);
				} else {
					call.fail("FAILED", "Received ANSWER in wrong state", null);
				}
			}
		}
	}

	/**
	 * With no matching call the error is only logged, and a BUSY with exactly that reason text is
	 * logged as a rejection. With a call, the error is dispatched and endCall then sends END and
	 * removes the call.
	 */
	public void handleError(String callId, String reasonCode, String reason) {
		Log.d("PhoneImpl", "handleError");
		
		Call call = getCallById(callId);

		if (call == null) {
			if ("BUSY".equals(reasonCode) && ("Call Terminated by Callee".equals(reason))) {
				Log.i("PhoneImpl", "Call rejected");
			} else {
				Log.e("PhoneImpl", "[Current call is null] The reason is, '" + reason + "'");
			}
		} else {
			dispatchCallError(call, reasonCode, reason);
			endCall(call);
		}
	}

	/**
	 * FAILED, NOMATCH and unknown codes fail the call 100 ms later through scheduleCallError.
	 * BUSY, TIMEOUT, NOTFOUND and MEDIA_UNAVAILABLE act at once and cancel any pending delayed
	 * failure, so the specific callback is the one that takes effect.
	 */
	private void dispatchCallError(Call call, String reasonCode, String reason) { 
		CallImpl callImpl = (CallImpl) call;

		if ("FAILED".equals(reasonCode)) {
			scheduleCallError(callImpl, "FAILED", "Failed error message retrieved.", reason);
		} else if ("BUSY".equals(reasonCode)) {
			callImpl.setStatus(CallStatus.ERROR);
			cancelGeneralCallError();
			callImpl.onBusy();
		} else if ("TIMEOUT".equals(reasonCode)) {
			callImpl.setStatus(CallStatus.ERROR);
			cancelGeneralCallError();
			callImpl.onTimeout();
		} else if ("NOTFOUND".equals(reasonCode)) {
			callImpl.setStatus(CallStatus.ERROR);
			cancelGeneralCallError();
			callImpl.onUnreachable();
		} else if ("NOMATCH".equals(reasonCode)) {
			scheduleCallError(callImpl, "NOMATCH", "Call failed", "Invalid offer received by the server: " + reasonCode + " " + reason);
		} else if ("MEDIA_UNAVAILABLE".equals(reasonCode)) {
			callImpl.setStatus(CallStatus.MEDIA_UNAVAILABLE);
			cancelGeneralCallError();
			callImpl.onMediaUnavailable();
		} else {
			scheduleCallError(callImpl, "FAILED", "The call failed with an unknown error type.", reason);
		}
	}

	/**
	 * Only a call that is still dialling moves to RINGING; RINGING for a call in any other state
	 * is ignored.
	 */
	public void handleRinging(String callID) {
		Log.d("PhoneImpl", "handleRinging");
		CallImpl call = getCallById(callID);
		if (call != null && call.isDialling()) {
			call.setCallState(CallImpl.CallState.RINGING);
			call.updateStatus();
		}
	}

	/**
	 * No state check is made; any known call is set to CONNECTED.
	 */
	public void handleEstablished(String callID) {
		Log.d("PhoneImpl", "handleEstablished");
		CallImpl call = getCallById(callID);
		if (call != null) {
			call.setCallState(CallImpl.CallState.CONNECTED);
			call.updateStatus();
		}
	}

	/**
	 * Remote hang-up: the status becomes ENDED before cleanup, which the Connecting threads and
	 * sendAnswer check, and no END is sent back.
	 */
	public void handleEnd(final String callID) {
		Log.d("PhoneImpl", "handleEnd");

		final Call call = getCallById(callID);

		if (call != null) {
			((CallImpl)call).setStatus(CallStatus.ENDED);

			cleanUpCall(call);
		}
	}

	/**
	 * Closes the peer connection, removes the call and its ICE config, and clears the local
	 * stream. For a null call, Assert.assertNotNull throws AssertionFailedError before anything is
	 * touched.
	 */
	private void cleanUpCall(Call call) {
		// dispose of the PeerConnection object
		Assert.assertNotNull(call);
		((CallImpl)call).getPeerConnectionClient().closePeerConnection();
		calls.remove(call);
		callConfigs.remove(call.getId());
		call = null;

		// The local stream lives in the LocalMediaManager singleton, so it is cleared whenever any
		// call ends.
		LocalMediaManager.getInstance().clearLocalStream();
		Log.i("PhoneImpl", "call ended");
	}

	/**
	 * Looks the call up by id, else creates an incoming call under the server's id. In trickle
	 * mode the peer connection is built here with the ICE servers from CALL_CONFIG, which the
	 * trickle offer path has already waited for; in standard mode newCallImpl has already built
	 * it.
	 */
	private CallImpl getOrCreateCall(String callId, MediaDirection audioDirection, MediaDirection videoDirection) {

		CallImpl call = getCallById(callId);
		if (call == null) {
			Log.w("PhoneImpl", "No current call exists, so let's create one now.");
			call = startCall(null, audioDirection, videoDirection);
			call.setCallId(callId);
			if (trickleIce) {
				cameraManager.discoverSupportedSettings(context);
				call.getPeerConnectionClient().createPeerConnection(audioDirection, videoDirection, call, callConfigs.get(call.getId()));
			}
		}
		return call;
	}

	/**
	 * Sets the name, then tells the call to notify its listeners; a null call fails the assertion.
	 */
	protected void applyDisplayName(CallImpl call, String remoteName) {
		Assert.assertNotNull(call);
		call.setRemoteDisplayName(remoteName);
		call.notifyRemoteDisplayNameChanged();
	}

	/**
	 * When no call exists yet the name is stored; only the last such name is kept, and the next
	 * handleOffer applies it to the offered call.
	 */
	public void handleDisplayName(String callID, String remoteName) {
		Log.d("PhoneImpl", "handleDisplayName");

		CallImpl call = getCallById(callID);
		if (call != null) {
			applyDisplayName(call, remoteName);
		} else {
			Log.w("PhoneImpl", "We don't have a call object yet, so schedule this name update for later");
			remoteDisplayName = remoteName;
		}
	}

	/**
	 * Remote hold only notifies listeners; no SDP work happens here.
	 */
	public void handleHold(String callID) {
		CallImpl call = getCallById(callID);
		if (call != null) {
			call.notifyRemoteHeld();
		}
	}

	public void handleResume(String callID) {
		CallImpl call = getCallById(callID);
		if (call != null) {
			call.notifyRemoteUnheld();
		}
	}

	/**
	 * Resuming is a plain offer; the result is always true.
	 */
	private boolean sendResume(CallImpl call) {
		Log.d("PhoneImpl", "sendResume");
		return createAndSendOffer(call);
	}

	/**
	 * Creates a local offer and sends it from the success callback; sendOffer reads the local SDP
	 * from the peer connection rather than using the created description. Returns true before
	 * creation finishes, whatever its outcome.
	 */
	private boolean createAndSendOffer(final CallImpl call) {
		Log.d("PhoneImpl", "createAndSendOffer ");

		call.createOffer(new SdpObserverAdapter() {
			@Override
			public void onCreateSuccess(SessionDescription sessionDescription) {
				sendOffer(call);
			}
		});
		return true;
	}

	private boolean createAndSendHoldOffer(final CallImpl call) {
		call.createHoldOffer(new SdpObserverAdapter() {

			@Override
			public void onCreateSuccess(SessionDescription sessionDescription) {
				sendOffer(call);
			}
		});

		return true;
	}

	/**
	 * Sends nothing when no non-loopback address exists. Otherwise the local SDP may get an
	 * imageattr line and a zeroed video port, the call is marked OFFERED and outboundOfferPending
	 * is set.
	 */
	private void sendOffer(CallImpl call) {
		Log.d("PhoneImpl", "sendOffer");

		String ipAddress = getLocalIpAddress();
		if (TextUtils.isEmpty(ipAddress)) {
			return;
		}

		String sdp = getCallSdp(call);

		if (call.getVideoDirection() == MediaDirection.NONE) {
			sdp = disableVideoPort(sdp);
		}

		Log.d("PhoneImpl", "SDP = " + sdp);
		call.setSdpState(CallImpl.SdpState.OFFERED);
		// Only the call's first offer moves it out of SETUP; renegotiation offers leave the status
		// alone.
		if (call.getStatus() == CallStatus.SETUP) {
			call.updateStatus();
		}
		outboundOfferPending = true;
		// Sent last, so an ANSWER that comes back at once finds the call OFFERED.
		sendMessage(SignalingMessages.buildOffer(call.getId(), sdp));
	}

	private String getCallSdp(CallImpl call) {
		// Calls that send video get an imageattr line. For example, a chosen 1280x720 appends "a=imageattr:*
		// send [x=1280,y=720] recv [x=640,y=480]". As the last line of the SDP it belongs to the
		// final m= section.
		if (call.canSendVideo()) {
			return appendImageAttributes(call.getPeerConnectionClient().getLocalSdp());
		} else {
			return call.getPeerConnectionClient().getLocalSdp();
		}
	}

	// Appends an a=imageattr line with the send resolution and a fixed 640x480 receive size
	 private String appendImageAttributes(String sdp) {
		 // The send size is the camera's closest supported resolution rather than the raw
		 // preference, and the receive size is fixed at 640x480. The line ends in CRLF like other
		 // SDP lines.
		 Resolution sendResolution = getClosestResolution();
		 int imageRecvWidth = 640;
		 int imageRecvHeight = 480;

		 StringBuilder imageAttributes = new StringBuilder();
		 imageAttributes.append("a=imageattr:* send [x=").append(sendResolution.getWidth())
		 .append(",y=").append(sendResolution.getHeight())
		 .append("] recv [").append("x=").append(imageRecvWidth)
		 .append(",y=").append(imageRecvHeight).append("]\r\n");

		 return sdp + imageAttributes.toString();
	 }

	/**
	 * Port 0 on an m= line rejects that stream in SDP. The pattern has only two groups, so the
	 * replacement reads as $1 followed by a literal 0: "m=video 9 UDP/TLS/RTP/SAVPF 96" becomes
	 * "m=video 0 UDP/TLS/RTP/SAVPF 96". The dot does not cross line ends, so only that line
	 * changes.
	 */
	private String disableVideoPort(String sdp) {
		if (sdp != null && sdp.contains("m=video")) {
			Log.d("PhoneImpl", "Setting SDP video line port to zero.");
			return sdp.replaceAll("(m=video )[0-9]*(.*)", "$10$2");
		} else {
			return sdp;
		}
	}

	/**
	 * Skips calls already ENDED, since the answer is created asynchronously and can complete after
	 * a hang-up. The state becomes ANSWERED only after the message is sent.
	 */
	private void sendAnswer(CallImpl call, String sdp) {
		Log.d("PhoneImpl", "sendAnswer");

		if (call.getStatus() == CallStatus.ENDED) {
			Log.w("PhoneImpl", "Call already ended");
		} else {

			if (call.getVideoDirection() == MediaDirection.NONE) {
				sdp = disableVideoPort(sdp);
			}

			sendMessage(SignalingMessages.buildAnswer(call.getId(), sdp));
			Log.d("PhoneImpl", "Sent answer.  SDP was: \n" + sdp);
			call.setSdpState(CallImpl.SdpState.ANSWERED);
			call.updateStatus();
		}
	}

	/**
	 * The created description is not used directly; getCallSdp reads the local SDP again so that
	 * the imageattr line can be added.
	 */
	private void createAndSendAnswer(final CallImpl call) {
		call.createAnswer(new SdpObserverAdapter() {
			@Override
			public void onCreateSuccess(SessionDescription sessionDescription) {
				String sdp = getCallSdp(call);
				sendAnswer(call, sdp);
			}
		});
	}

	/**
	 * OK acknowledges an applied answer; an ALERTING call moves to MEDIA_PENDING and other
	 * statuses stay as they are.
	 */
	private void sendOk(CallImpl call) {
		Log.d("PhoneImpl", "sendOK");

		sendMessage(SignalingMessages.buildOk(call.getId()));

		if (call.getStatus() == CallStatus.ALERTING) {
			call.setStatus(CallStatus.MEDIA_PENDING);
		}
	}

	protected void sendRinging(Call call) {
		Log.d("PhoneImpl", "sendRinging");
		sendMessage(SignalingMessages.buildRinging(call.getId()));
	}

	/**
	 * DTMF tones travel as a signaling message for the call, not in the media.
	 */
	public void sendDtmf(Call call, String toneTxt) {
		Log.d("PhoneImpl", "sendDTMFCode");
		sendMessage(SignalingMessages.buildDtmf(call.getId(), toneTxt));
	}

	/**
	 * Returns the first non-loopback address across all interfaces in enumeration order, which may
	 * be IPv6 or link-local; gives null when none exists or listing fails.
	 */
	private static String getLocalIpAddress() {

		String result = null;

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("PhoneImpl", ex.toString());
		}

		return result;
	}

	/**
	 * Fails the call 100 ms later on a one-shot timer unless cancelGeneralCallError runs first.
	 * When it fires, a call already in ERROR from a BUSY-type code is left alone.
	 */
	private void scheduleCallError(CallImpl call, final String error, final String message, final String reason) {
		Log.v("PhoneImpl", "generalCallError. " + error + ", " + message + ", " + reason);
		final Timer errorTimer = new Timer();
		generalErrorTimer = errorTimer;

		generalErrorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.d("PhoneImpl", "[generalCallError] " + message + ":" + reason);
				generalErrorTimer = null;
				// Ends the timer's thread once this, its only task, has run.
				errorTimer.cancel();

				if (call != null) {
					if (call.getStatus() != CallStatus.ERROR) {
						call.fail(error, message, reason);
					} else {
						Log.v("PhoneImpl", "Ignoring this error because we're already in the ERROR state");
					}
				} else {
					Log.w("PhoneImpl", "current call is null");
				}
			}
		}, 100);
	}

	/**
	 * Cancels the pending delayed failure, if any, so its task never runs.
	 */
	private void cancelGeneralCallError() {
		if (generalErrorTimer != null) {
			generalErrorTimer.cancel();
			generalErrorTimer.purge();
			generalErrorTimer = null;
		}
	}

	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addPhoneListener(MediaListener listener) {
		if (mediaListeners != null) {
			if (!mediaListeners.contains(listener)) {
				mediaListeners.add(listener);
			}
		}
	}

	public void removePhoneListener(MediaListener listener) {
		if (mediaListeners != null)  {
			mediaListeners.remove(listener);
		}
	}

	/**
	 * Returns the live list itself, so callers see later additions and removals.
	 */
	@Override
	public List<Call> getRemoteStreams() {
		return calls;
	}

	/**
	 * Same choice as getCurrentCall, index 0 or null, without logging.
	 */
	private CallImpl getActiveCall() {
		CallImpl activeCall = null;
		if (calls != null) {
			if (calls.size() > 0) {
				activeCall = (CallImpl)calls.get(0);
			}
		}
		return activeCall;
	}

	@Override
	public void setLocalSurface(RendererView view) {
		Log.d("PhoneImpl", "setPreviewView view=" + view);
		LocalMediaManager.getInstance().setLocalSurface(view);
	}

	/**
	 * Kept for the interface; the orientation is ignored.
	 */
	@Override @Deprecated
	public void setVideoOrientation(int orientation) {
		Log.e("PhoneImpl", "setVideoOrientation called, doing nothing");
	}

	/**
	 * With an active call the index goes to its peer connection, and capture switches if the
	 * facing differs, where index 1 is taken as the front camera. The index is stored either way,
	 * so the next call uses it too.
	 */
	@Override
	public void setCamera(final int cameraIndex) {
		Log.d("PhoneImpl", "setCamera() called with cameraIndex: " + cameraIndex);
		CallImpl activeCall = getActiveCall();
		if (activeCall != null) {
			PeerConnectionClient activePeerConnection = activeCall.getPeerConnectionClient();
			if (activePeerConnection != null) {
				activePeerConnection.setCameraIndex(cameraIndex);
			}
			LocalMediaManager lmManager = LocalMediaManager.getInstance();
			final boolean desiredCameraFacesFront = cameraIndex == 1;
			if (desiredCameraFacesFront != lmManager.isUsingFrontCamera()) {
				lmManager.switchCamera();
			}
		}
		this.cameraIndex = cameraIndex;
	}

	private boolean hasNoCalls() {
		return calls.isEmpty();
	}

	@SneakyThrows
	public Call createCall(String remoteName, MediaDirection audioDirection, MediaDirection videoDirection,	CallListener listener) {
		Log.d("PhoneImpl", "Create outgoing call to " + remoteName + ". Audio:" + audioDirection + ", Video: " + videoDirection);

		if (!hasNoCalls()) {
			String message = "Cannot create new call as there is already an active call.";
			throw new MediaCreationException(message, MediaError.CALL_IN_PROGRESS);
		}

		if (videoDirection.canSend() && !hasVideoCallInProgress() && !cameraManager.isCameraUsable(cameraIndex, context)) {
			String message = "Cannot get device camera, it may be in use by another application";
			throw new MediaCreationException(message, MediaError.CAMERA_UNAVAILABLE);
		}

		if (!hasCallInProgress() && !MicrophoneChecker.isMicrophoneAvailable(context)) { // we shouldn't try and create the microphone if it's already in use from the call in progress
			String message = "Cannot use Microphone, it may be in use by another application";
			throw new MediaCreationException(message, MediaError.MICROPHONE_UNAVAILABLE);
		}

		// The strategy for this call is fixed here from the current server version.
		trickleIce = useTrickleIce();

		if (trickleIce) {
			Log.i("PhoneImpl", "Adopting Trickle ICE call strategy.");
			return createTrickleIceCall(remoteName, audioDirection, videoDirection, listener);
		} else {
			Log.i("PhoneImpl", "Adopting standard call strategy.");
			return createStandardCall(remoteName, audioDirection, videoDirection, listener);
		}
	}

	@Override
	public Call createStream(String remoteName, boolean audio, boolean video,	CallListener listener) throws MediaCreationException {

		Log.d("PhoneImpl", "Using deprecated createCall method, consider switching to use MediaDirection parameters.");
		// true maps to SEND_AND_RECEIVE and false to NONE, for both audio and video.
		MediaDirection audioDirection = audio ? MediaDirection.SEND_AND_RECEIVE : MediaDirection.NONE;
		MediaDirection videoDirection = video ? MediaDirection.SEND_AND_RECEIVE : MediaDirection.NONE;

		return createCall(remoteName, audioDirection, videoDirection, listener);
	}

	/**
	 * Only IN_CALL counts; calls still being set up do not.
	 */
	private boolean hasCallInProgress() {
		for (Call call : calls) {
			if (call.getStatus() == CallStatus.IN_CALL) {
				return true;
			}
		}
		return false;
	}

	private boolean hasVideoCallInProgress() {
		for (Call call : calls) {
			if (call.getStatus() == CallStatus.IN_CALL && call.canSendVideo()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Versions 2 and above select trickle ICE; the initial 0 gives standard mode until
	 * setSwiftVersion is called.
	 */
	private boolean useTrickleIce() {
		Log.i("PhoneImpl", "adoptTrickleIceStrategy SWIFT version=" + swiftVersion);
		return swiftVersion >= 2;
	}

	/**
	 * Returns at once. A Connecting thread runs setup, sends CONNECT, prepares media and resets
	 * iceGatheringDone, then waits for gathering, after which considerState sends the full OFFER.
	 * If setup fails nothing is sent and the call stays in the list.
	 */
	public Call createStandardCall(final String remoteName, final MediaDirection audioDirection, final MediaDirection videoDirection, CallListener listener) {

		Log.d("PhoneImpl", "createCall without trickle ICE");
		final CallImpl call = newCallImpl(remoteName, audioDirection, videoDirection, listener);
		if (call == null) return null;

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean setup = call.setup(audioDirection, videoDirection);
				if (setup) {
					Log.d("PhoneImpl", "connectCall");
					call.setCallState(CallImpl.CallState.DIALLING);
					sendMessage(SignalingMessages.buildConnect(call.getId(), remoteName));
					call.prepareMedia();
					call.getPeerConnectionClient().iceGatheringDone = false;
					considerCallWhenReady(call);
				}
			}
		}, "Connecting").start();

		return call;
	}

	/**
	 * CONNECT goes out at once. A Connecting thread then polls every 250 ms, with no time limit,
	 * for the call's ICE servers, stopping early if the call ends; it then builds the peer
	 * connection, runs setup and creates an offer, which considerCallWhenReady sends. Candidates
	 * follow one by one through onIceCandidate.
	 */
	public Call createTrickleIceCall(final String remoteName, final MediaDirection audioDirection, final MediaDirection videoDirection, CallListener listener) {

		Log.d("PhoneImpl", "createCall with trickle ICE");
		final CallImpl call = newCallImpl(remoteName, audioDirection, videoDirection, listener);
		if (call == null) return null;

		Log.d("PhoneImpl", "connectCall");
		call.setCallState(CallImpl.CallState.DIALLING);
		sendMessage(SignalingMessages.buildConnect(call.getId(), remoteName));

		new Thread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				// Both isEnded and the ENDED status are checked, so either way of ending stops the
				// wait.
				while (callConfigs.get(call.getId()) == null && !call.isEnded() && call.getStatus() != CallStatus.ENDED ) {
					if (i % 4 == 0) {
						Log.d("PhoneImpl", "Waiting for call configuration...");
					}
					i++;
					try {Thread.sleep(250);} catch (InterruptedException e){}
				}
				if (!call.isEnded() && call.getStatus() != CallStatus.ENDED ) {
					cameraManager.discoverSupportedSettings(context);
					PeerConnectionClient pcc = call.getPeerConnectionClient();
					boolean success = pcc.createPeerConnection(audioDirection, videoDirection, call, callConfigs.get(call.getId()));
					// The call can end while the peer connection is being built, so the check is
					// made again.
					if (success && !call.isEnded() && call.getStatus() != CallStatus.ENDED) {
						boolean setup = call.setup(audioDirection, videoDirection);
						if (setup) {
							call.createOffer(new SdpObserverAdapter() {

								@Override
								public void onCreateSuccess(SessionDescription sessionDescription) {
									considerCallWhenReady(call);
								}
							});
						}
					}
				} else {
					Log.d("PhoneImpl", "Outgoing call has been cancelled whilst waiting for call configuration.");
				}
			}
		}, "Connecting").start();

		return call;
	}

	/**
	 * With a single camera entry, key 0 is used whatever cameraIndex is; otherwise the entry for
	 * cameraIndex is returned, which is null if that key is absent.
	 */
	public List<VideoFormat> getCurrentCameraSettings() {
		Map<Integer, List<VideoFormat>> cameraSettings = cameraManager.getCaptureSettingsByCamera();
		if (cameraSettings.size() == 0) {
			Log.w("PhoneImpl", "Could not find any camera capture settings");
			return new ArrayList<VideoFormat>();
		}
		if (cameraSettings.entrySet().size() == 1) {
			return cameraSettings.get(0);
		}
		return cameraSettings.get(cameraIndex);
	}

	@Override
	public List<VideoFormat> getVideoFormats(int camera) {
		Map<Integer, List<VideoFormat>> supportedCameraSettings = cameraManager.getCaptureSettingsByCamera();
		// The map size is the bound, so cameras are taken as keys 0 to size-1: with two cameras,
		// asking for camera 2 gives an empty list.
		if (supportedCameraSettings.size() <= camera) {
			Log.w("PhoneImpl", "Details requested for unknown camera: " + camera);
			return new ArrayList<VideoFormat>();
		}
		return supportedCameraSettings.get(camera);
	}

	@Override
	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}

	@Override
	public Resolution getResolution() {
		return this.resolution;
	}

	@Override
	public int getCameraIndex() {
		return cameraIndex;
	}

	public int getPreferredFrameRate() {
		return frameRate;
	}

	// Pick the closest resolution from the settings available from the device
	public Resolution getClosestResolution() {
		// Distance is the absolute difference in pixel count, so aspect ratio is ignored, and an
		// exact width and height match stops the search. Preferring 640x480 (307200) over 320x240
		// (distance 230400) and 1280x720 (distance 614400) yields 320x240.
		Resolution preferred = getResolution();
		Log.i("PhoneImpl", "Preferred  capture resolution - width=" + preferred.getWidth() + " height=" + preferred.getHeight());
		long preferredMultiplied = preferred.getWidth() * preferred.getHeight();

		long distanceFromPreferred = -1;

		Resolution currentClosest = null;

		Log.d("PhoneImpl", "Camera index: " + cameraIndex);
		List<VideoFormat> recommended = getCurrentCameraSettings();

		Log.d("PhoneImpl", "Recommended capture settings: " + recommended);
		for (VideoFormat setting : recommended) {
			int thisWidth = setting.getResolution().getWidth();
			int thisHeight = setting.getResolution().getHeight();

			// Break if we have a complete match
			if (thisWidth == preferred .getWidth() && thisHeight == preferred .getHeight()) {
				currentClosest = setting.getResolution();
				break;
			}

			long thisDistanceFromPreferred = Math.abs(thisWidth * thisHeight - preferredMultiplied);

			// Strict greater-than keeps the first of equally distant entries.
			if (currentClosest == null || (distanceFromPreferred > thisDistanceFromPreferred)) {
				distanceFromPreferred = thisDistanceFromPreferred;
				currentClosest = setting.getResolution();
			}
		}
		// With no capture settings known, the preferred resolution is used as it is.
		if (currentClosest == null) {
			currentClosest = preferred;
		}

		Log.i("PhoneImpl", "Closest supported capture resolution: width=" + currentClosest.getWidth() + " height=" + currentClosest.getHeight());
		return currentClosest;
	}

	// Pick the closest frame rate from the settings available from the device
	public Integer getClosestFrameRate() {
		// Settings are rediscovered first, then the rates for cameraIndex go to
		// pickClosestFrameRate with the preferred rate.
		cameraManager.discoverSupportedSettings(context);
		Map<Integer, List<int[]>> supportedCameraFramerates = cameraManager.getFrameRatesByCamera();
		return cameraManager.pickClosestFrameRate(getPreferredFrameRate(), supportedCameraFramerates.get(cameraIndex));
	}

	@Override
	public void setAudioEnabled(boolean isAudioEnabled) {
		LocalMediaManager.getInstance().setAudioEnabled(isAudioEnabled);
	}

	@Override
	public void setVideoEnabled(boolean isVideoEnabled) {
		LocalMediaManager.getInstance().setVideoEnabled(isVideoEnabled);
	}

	/**
	 * In trickle mode each local candidate gets its own repeating task on the shared timer, first
	 * run after 500 ms and then every 250 ms. Standard mode does nothing here, because the
	 * candidates go out inside the complete SDP.
	 */
	public void onIceCandidate(final CallImpl call, IceCandidate candidate) {
		String callID = call.getId();
		Log.d("PhoneImpl", "onIceCandidate " + callID + " " + trickleIce + " "  + candidate);
		if (trickleIce) {
			iceCandidateSendTimer.scheduleAtFixedRate(new IceCandidateSendTask(call, candidate, this), 500, 250);
		}
	}

	/**
	 * Remote candidates are dropped when the call is unknown or its status comes after IN_CALL in
	 * the enum order.
	 */
	public void handleIceCandidate(final String callID, IceCandidate candidate) {
		Log.d("PhoneImpl", "handleIceCandidate " + callID + " " + trickleIce + " "  + candidate);
		if (trickleIce) {
			CallImpl call = getCallById(callID);
			if (call == null || call.getStatus().ordinal() > CallStatus.IN_CALL.ordinal()) {
				Log.d("PhoneImpl", "Call has been terminated so no need to set remote ICE candidate.");
				return;
			}
			call.getPeerConnectionClient().addRemoteIceCandidate(candidate);
		}
	}

	/**
	 * Stores or replaces the ICE servers for a call; the trickle call and offer threads poll for
	 * this entry.
	 */
	public void handleCallConfig(String callID, List<PeerConnection.IceServer> iceServers) {
		callConfigs.put(callID, iceServers);
		Log.d("PhoneImpl", "handleCallConfig " + callID +  " " + iceServers);
	}

	public void setSwiftVersion(int swiftVersionMajor) {
		Log.d("PhoneImpl", "setSwiftVersion:"+ swiftVersionMajor);
		this.swiftVersion = swiftVersionMajor;
	}

	/**
	 * Sends one candidate once the call is connected, then cancels itself; it also cancels once
	 * the call status comes after IN_CALL. Otherwise it waits for its next run.
	 */
	static class IceCandidateSendTask extends TimerTask {

		private CallImpl call;
		private IceCandidate candidate;
		private PhoneImpl phone;
		private int sendAttempts = 0;

		IceCandidateSendTask(CallImpl call, IceCandidate candidate, PhoneImpl phone) {
			this.call = call;
			this.candidate = candidate;
			this.phone = phone;
		}

		@Override
		public void run() {
			CallStatus callStatus = call.getStatus();
			Log.d("PhoneImpl", String.format("SendIceCandidateTimerTask call status %s(%d)", callStatus, callStatus.ordinal()));
			if (callStatus.ordinal() > CallStatus.IN_CALL.ordinal()) {
				Log.d("PhoneImpl", "Call has been terminated so no need to send ICE candidate.");
				cancel();
				return;
			}
			if (call.isConnected()) {
				Log.d("PhoneImpl", "SendIceCandidateTimerTask sending " + call.getId() + " " + candidate);
				phone.sendMessage(SignalingMessages.buildIceCandidate(call.getId(), candidate));
				cancel();
			} else {
				// The counter resets after passing 4, so the waiting message appears once every
				// five runs, about every 1.25 s.
				if (++sendAttempts > 4) {
					Log.d("PhoneImpl", "SendIceCandidateTimerTask waiting for call establishment before sending ICE candidate " + call.getId() + " " + candidate);
					sendAttempts = 0;
				}
			}
		}
	}

	/**
	 * Lets the offer paths hand a newly created or found call to the code that opens it.
	 */
	private interface CallReadyHandler {
		void onCallReady(CallImpl call);
	}

	/**
	 * Delegates to addPhoneListener, so duplicates are ignored here as well.
	 */
	@Override
	public void addListener(MediaListener listener) {
		addPhoneListener(listener);
	}

	@Override
	public void removeListener(MediaListener listener) {
		removePhoneListener(listener);
	}
}
