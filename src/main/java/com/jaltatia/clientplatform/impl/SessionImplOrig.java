/*
 * Manages one outgoing call. start() builds a SIP address from the remote address, opens a call
 * topic, applies the audio and video flags to the media session, and creates the call stream. If
 * the camera is unavailable and video was not wanted, it retries as an audio-only stream.
 * Call-layer callbacks arrive in onStatusChanged and the Topic handlers, which move the
 * SessionState and notify two listener sets; a SessionListener2 sits in both. An optional context
 * ID is posted over HTTP on an AsyncTask, and start() waits briefly on uuiUpdateInProgress before
 * placing the call. Speakerphone routing and a headset-plug receiver are set up in start() and
 * torn down when the call ends or fails.
 */
package com.jaltatia.clientplatform.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.jaltatia.clientplatform.api.DTMFType;
import com.jaltatia.clientplatform.api.Device;
import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.SessionError;
import com.jaltatia.clientplatform.api.SessionListener;
import com.jaltatia.clientplatform.api.SessionListener2;
import com.jaltatia.clientplatform.api.SessionState;
import com.jaltatia.clientplatform.api.VideoSurface;
import com.jaltatia.vivaldi.internal.Call;
import com.jaltatia.vivaldi.internal.MediaError;
import com.jaltatia.vivaldi.internal.MediaCreationException;
import com.jaltatia.vivaldi.internal.CallListener;
import com.jaltatia.vivaldi.internal.CallStatus;
import com.jaltatia.vivaldi.internal.CallResult;
import com.jaltatia.vivaldi.internal.MediaSession;
import com.jaltatia.vivaldi.internal.VivaldiClient;
import com.jaltatia.vivaldi.internal.TopicFactory;
import com.jaltatia.vivaldi.internal.Topic;
import com.jaltatia.vivaldi.internal.TopicListener;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SessionImplOrig implements Session, CallListener, TopicListener {

	private static String TAG = SessionImplOrig.class.getSimpleName();

	// Call specific listeners
	private Set<SessionListener> listeners = new CopyOnWriteArraySet<SessionListener>();
	// Call specific listeners
	private Set<SessionListener2> extendedListeners = new CopyOnWriteArraySet<SessionListener2>();

	/**
	 * Static, so start() and end() of every instance of this class run one at a time, not just
	 * those of the same session.
	 */
	private static final Object CALL_START_END_LOCK = new Object();

	// Classes within the SDK
	private UserImpl user;
	/**
	 * Null until start() creates a stream, and set back to null by doEnd(), so hold, resume, DTMF
	 * and display-name lookups do nothing or return null outside a live call.
	 */
	private Call call;
	/**
	 * Fetched from the client in start(), so enableAudio, enableVideo and the mute methods only
	 * store their flag before that point; start() then applies the stored flags.
	 */
	private MediaSession phone;
	private TopicFactory aedService;
	private DeviceImpl device;

	// Session variables
	private boolean serviceAvailable;
	/**
	 * Moves from IDLE to INITIATING in start(), then follows the call status callbacks; media
	 * creation errors set it to FAILED directly.
	 */
	private SessionState state = SessionState.IDLE;
	/**
	 * Taken from the user once per session; it appears both in the dialled address as calluuid and
	 * in the context ID post, which lets the server match the two.
	 */
	private String callID;
	private String remoteAddress;

	// Control variables
	private boolean endRequested = false;
	/**
	 * Written by the background ContextIDTask and read by start() on the caller's thread, so it is
	 * volatile rather than guarded by the start/end lock.
	 */
	private volatile boolean uuiUpdateInProgress = false;
	/**
	 * -1 means not yet set. getCallTimeElapsed uses that to tell a call that never started from
	 * one that is still running.
	 */
	private long callStartTime = -1;
	private long callEndTime = -1;

	// Video and Audio flags
	private boolean enableAudio = true;
	private boolean enableVideo = true;
	private boolean muteVideo = false;
	/**
	 * Audio actually flows only when enableAudio is true and muteAudio is false; every place that
	 * touches the media session combines them the same way.
	 */
	private boolean muteAudio = false;

	// Topic for call AED messages
	private Topic topic;

	// Context ID
	private String contextId;

	/**
	 * Non-null only between setupSpeakerphone and teardownSpeakerphone; the null check on teardown
	 * keeps a second teardown from unregistering the receiver again, which Android rejects with an
	 * exception.
	 */
	private BroadcastReceiver headphoneReceiver = null;

	// False when the call had to be set up as audio only, in which case
	// video cannot be enabled on it.
	private boolean videoCapable = true;


	/**
	 * Takes the call ID at construction, so a session has the same ID for its context ID post and
	 * for its dialled address.
	 */
	public SessionImplOrig(UserImpl user, Device device) {
		this.user = user;
		this.device = (DeviceImpl)device;

		// allocate an id for this call
		callID = user.getNextCallID();
		// set the service available to true for now
		serviceAvailable = true;
		// Runs before any listener can be registered, so the set is empty here.
		for (SessionListener l : listeners)
			l.onSessionServiceAvailable(this);
	}

	@Override
	public void registerListener(SessionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void unregisterListener(SessionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void registerListener(SessionListener2 listener) {
		// A SessionListener2 is added to both sets, so it receives every basic callback as well as
		// the extended ones.
		listeners.add(listener);
		extendedListeners.add(listener);
	}

	@Override
	public void unregisterListener(SessionListener2 listener) {
		listeners.remove(listener);
		extendedListeners.remove(listener);
	}

	@Override
	public void setContextId(String contextId) {
		this.contextId = contextId;
		// The context ID is posted on a background thread. start() checks uuiUpdateInProgress to
		// avoid placing the call while that post is still running, so the flag is set before the
		// task is queued.
		uuiUpdateInProgress = true;
		// The map argument is not read by the task; it only satisfies the AsyncTask parameter
		// type.
		new ContextIDTask().execute(new HashMap<String, String>());
	}
	

	@Override
	public String getContextId() {
		return contextId;
	}

	@Override
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Takes effect on the media session at once if start() has already fetched it; otherwise
	 * start() applies the flag later.
	 */
	public void enableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
		if (phone != null) {
			phone.setAudioEnabled(enableAudio && !muteAudio);
		}
	}

	public boolean isAudioEnabled() {
		return enableAudio;
	}

	@Override
	public void enableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;

		// videoCapable is false only after the audio-only retry, so asking for video on such a
		// call reports a media error to extended listeners and leaves the media session and views
		// untouched, although the flag itself is stored.
		if (enableVideo && ! videoCapable) {
			// Audio only call was set up - cannot enable video
			Log.i(TAG, "Cannot enable video as call was set up without " +
					   "video capabilities");
			for (SessionListener2 l : extendedListeners) {
				l.onGetMediaError(this);
			}
			return;
		}

		if (phone != null) { 
			phone.setVideoEnabled(enableVideo && !muteVideo);
		}
		// Attaching the remote view to the call is what renders far-end video; passing null
		// detaches it when video is turned off.
		if (call != null) {
			if (enableVideo) {
				call.attachVideoSurface(Conversions.videoSurface(device.getRemoteVideoView()));
			} else {
				call.attachVideoSurface(null);
			}
		}

		// Both the remote and local surfaces are hidden or shown together, so toggling video also
		// hides the local preview.
		setVideoViewEnabled(device.getRemoteVideoView(), enableVideo);
		setVideoViewEnabled(device.getLocalVideoView(), enableVideo);
	}

	/**
	 * Hides or shows the VideoSurface by enabling/disabling the 
	 * views on that VideoSurface
	 * @param video VideoSurface to hide/show
	 * @param enabled shows the VideoSurface if true, hides otherwise.
	 */
	private void setVideoViewEnabled(final VideoSurface video, final boolean enabled) {

		// Views are updated on the main thread
		new Handler(Looper.getMainLooper()).post(
			new Runnable() {
				@Override
				public void run() {
					// Hide/show each view in the VideoSurface
					if (video != null) {
						// Only the direct children of the surface are changed; the surface itself
						// keeps its own visibility.
						for (int i=0;i<video.getChildCount();i++) {
							View child = video.getChildAt(i);
							child.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
						}
					}
				}
			}
		);
	}

	@Override
	public boolean isVideoEnabled() {
		return enableVideo;
	}

	@Override
	public void muteVideo(boolean muteVideo) {
		// The flag is stored even before start(), but listeners are told of the change only once
		// the media session exists.
		this.muteVideo = muteVideo;
		if (phone != null) {
			phone.setVideoEnabled(enableVideo && !muteVideo);
			for (SessionListener l : listeners)
				l.onSessionVideoMuteStatusChanged(this, muteVideo);
		}
	}
	

	@Override
	public boolean isVideoMuted() {
		return muteVideo;
	}

	@Override
	public void muteAudio(boolean muteAudio) {
		this.muteAudio = muteAudio;
		if (phone != null) {
			phone.setAudioEnabled(enableAudio && !muteAudio);
			for (SessionListener l : listeners)
				l.onSessionAudioMuteStatusChanged(this, muteAudio);
		}
	}
	

	@Override
	public boolean isAudioMuted() {
		return muteAudio;
	}

	@Override
	public boolean isServiceAvailable() {
		return serviceAvailable;
	}
	

	@Override
	public SessionState getState() {
		return state;
	}

	@Override
	public void start() {
		synchronized (CALL_START_END_LOCK) {
			Log.i(TAG, "Starting session ");

			// The sleep happens while holding the static lock, so the task can still clear the
			// volatile flag, but if the post fails the task's own end() call waits until start()
			// returns.
			if (uuiUpdateInProgress) {
				try {
					// give the context ID update half a second to finish
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e(TAG, "Cannot create new call as setting Context ID is still in progress");
				}
				
				if (uuiUpdateInProgress) {
					Log.e(TAG, "Cannot create new call as setting Context ID is still in progress");
					// An interrupted sleep is logged and falls through to this same recheck, so
					// interruption does not skip the wait's outcome.
					callListenerSessionFailed(SessionError.NO_UUI_HEADER);
					return;
				}
			}

			// by default allow audio and video calls
			videoCapable = true;

			// create the AED service
			VivaldiClient uc = user.getUC();
			aedService = uc.getTopicFactory();
			phone = uc.getSession();

			// Any remote stream already on the shared media session counts as a call in progress,
			// whichever session created it.
			if (phoneHasAnActiveCall()) {
				Log.e(TAG, "Cannot create new call as a call is currently in progress");
				callListenerSessionFailed(SessionError.IN_PROGRESS);
				return;
			}

			serviceAvailable = true;
			setupSpeakerphone();

			// Timing starts here, before the stream is created, so getCallTimeElapsed includes
			// ringing time.
			callStartTime = System.currentTimeMillis();
			callEndTime = -1;

			// The topic is opened before the stream so that 181 and 182 status messages sent
			// during setup reach onMessageReceived.
			topic = aedService.createTopic(getTopicId(), this);

			phone.setAudioEnabled(enableAudio && !muteAudio);
			phone.setVideoEnabled(enableVideo && !muteVideo);

			// Example: a remote address of 1234 becomes "sip:1234@" plus the default domain plus
			// ";calluuid=" and the call ID.
			String targetAddress = generateValidateCallingAddress(getRemoteAddress());

			try {
				state = SessionState.INITIATING;
				Log.i(TAG, "Creating call: ");
				// Requests both audio and video on the stream; the two boolean arguments are the
				// ones flipped to false for video in the audio-only retry.
				call = phone.createStream(targetAddress, true, true, this);

				VideoSurface videoSurface = device.getRemoteVideoView();

				Log.i(TAG, "Setting video view on call: " + videoSurface);
				
				// attach the video view to call
				enableVideo(enableVideo);
				
			} catch(MediaCreationException e) {
				Log.e(TAG,"Error creating call", e);
				// A missing microphone always fails the call, since no fallback can work without
				// audio.
				if ( e.getCreationError() == MediaError.MICROPHONE_UNAVAILABLE ) {
					setStateFailedAndCallErrorListener(e);
				} else if (cameraUnavailableAndAudioOnlyCallSelected(e)) {
					// Reached only when the camera failed and the app had already turned video
					// off; if video was wanted, a camera failure falls to the else branch and
					// reports CAMERA_UNAVAILABLE.
					retryAudioOnlyCall(targetAddress); //try an audio only call next
				} else {
					setStateFailedAndCallErrorListener(e);
				}
			}
		}
	}

	private boolean phoneHasAnActiveCall() {
		return phone.getRemoteStreams().size() > 0;
	}
	

	private boolean cameraUnavailableAndAudioOnlyCallSelected(MediaCreationException e) {
		// Example: CAMERA_UNAVAILABLE with enableVideo false returns true, but the same error with
		// enableVideo true returns false.
		return e.getCreationError() == MediaError.CAMERA_UNAVAILABLE && ! enableVideo;
	}
	

	private void retryAudioOnlyCall(String targetAddress) {
		Log.i(TAG,"Retrying call as audio only");
		try {
			phone.setAudioEnabled(enableAudio && !muteAudio);
			phone.setVideoEnabled(enableVideo && !muteVideo);
			// Set before the retry so a later enableVideo(true) reports a media error instead of
			// trying to attach video to an audio-only stream.
			videoCapable = false; // audio only call was selected
			call = phone.createStream(targetAddress, true, false, this);
		} catch (MediaCreationException e) {
			Log.e(TAG,"Error creating call", e);
			setStateFailedAndCallErrorListener(e);
		}
	}
	

	private void setStateFailedAndCallErrorListener(MediaCreationException e) {
		// The state is FAILED before listeners run, but serviceAvailable is cleared only after
		// them, so a listener checking isServiceAvailable during the callback still sees true.
		state = SessionState.FAILED;
		callErrorListener(e);
		serviceAvailable = false;			
		teardownSpeakerphone();
	}
	

	private void callErrorListener(MediaCreationException e) {
		// Microphone and camera errors first raise onGetMediaError on extended listeners and then
		// a matching SessionError on all listeners; any other creation error becomes IN_PROGRESS
		// or the generic FAILED.
		switch (e.getCreationError() ) {
			case MICROPHONE_UNAVAILABLE: {
				for (SessionListener2 l : extendedListeners)
					l.onGetMediaError(this);
				callListenerSessionFailed(SessionError.MICROPHONE_UNAVAILABLE);
				break;
			}

			case CAMERA_UNAVAILABLE: {
				for (SessionListener2 l : extendedListeners)
					l.onGetMediaError(this);
				callListenerSessionFailed(SessionError.CAMERA_UNAVAILABLE);
				break;
			}

			case CALL_IN_PROGRESS: {
				callListenerSessionFailed(SessionError.IN_PROGRESS);
				break;				
			}

			default: {
				callListenerSessionFailed(SessionError.FAILED);
				break;
			}
		}
	}
	

	private void callListenerSessionFailed(final SessionError error) {
		for (SessionListener l : listeners)
			l.onSessionFailed(this, error);
	}
	

	private String generateValidateCallingAddress(String address) {
		// if the address is not fully qualified, then add scheme and domain
		if (!address.startsWith("sip"))
			address = "sip:" + address;
		if (address.indexOf("@") < 0)
			address = address + "@" + user.getDefaultDomain();
		address += ";calluuid="+callID;
		return address;
	}
	
	
	@Override
	public void sendDTMF(DTMFType digit) {
		sendDTMF(digit,true);
	}
	
	@Override
	public String getRemoteDisplayName() {
		return this.call != null ? this.call.getRemoteName() : null;
	}
	
	@Override
	public void end() {
		synchronized (CALL_START_END_LOCK) {
			// Recorded before the hang-up so the ENDED status that follows keeps this time rather
			// than overwriting it.
			callEndTime = System.currentTimeMillis();
			disconnectTopic();

			// Ending before start() or after an earlier end only closes the topic; no hang-up or
			// speaker teardown happens here.
			if (call != null) {
				doEnd();
			}
		}
	}
	
	private void disconnectTopic()
	{
		// If there were call topics to delete do it now
		if ( topic != null ) {
			// Registering this session before closing lets its topic callbacks log whether the
			// delete succeeded.
			topic.addListener(this);
			topic.closeTopic(true);
		}
	}

	private synchronized void doEnd() {
		endRequested = false;
		if(call != null){
			// do the hang up
			call.end();
			// Cleared so a second end() or a late status callback does not hang up the same call
			// again.
			call = null;
		}
		// Turns video off on the media session shared across calls; the next start() sets it again
		// from the flags.
		phone.setVideoEnabled(false);
		teardownSpeakerphone();
	}

	/**
	 * Registers for headset plug events so the speakerphone is switched whenever a wired headset
	 * is plugged in or removed during the call.
	 */
	private synchronized void setupSpeakerphone() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		final Context context = user.getClientPlatform().getContext();
		headphoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// The extra defaults to -1 when missing, which falls to "Unknown"; the state is
				// only logged, since routing is recomputed from AudioManager anyway.
				int headsetState = intent.getIntExtra("state", -1);
				String headphoneState;
				switch (headsetState) {
					case 0:
						headphoneState = "Unplugged";
						break;
					case 1:
						headphoneState = "Plugged in";
						break;
					default:
						headphoneState = "Unknown";
				}
				Log.d(TAG, "Headphone state: " + headphoneState);
				setAudioRouting(true);
			}
		};
		context.registerReceiver(headphoneReceiver, filter);
		setAudioRouting(true);
	}

	private synchronized void teardownSpeakerphone() {
		Context context = user.getClientPlatform().getContext();
		if (headphoneReceiver != null) {
			context.unregisterReceiver(headphoneReceiver);
			headphoneReceiver = null;
		}
		setAudioRouting(false);
	}

	/**
	 * During a call the speaker is on exactly when no wired headset is present; outside a call it
	 * is always switched off.
	 */
	private synchronized void setAudioRouting(boolean inCall) {
		Context context = user.getClientPlatform().getContext();
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (inCall) {
			audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
		} else {
			audioManager.setSpeakerphoneOn(false);
		}
	}

	@Override
	public void onDialFailed(Call call, String message, CallStatus status) {
		// Neither dial nor call failure changes the session state; they only map the status to a
		// SessionError and notify listeners.
		SessionError error = Conversions.error(status);
		
		
		for (SessionListener l : listeners)
			l.onSessionFailed(this, error);
		for (SessionListener2 l : extendedListeners) {
			l.onDialError(this, error, message, null);
		}
	}
	
	public void onCallFailed(Call call, String message, CallStatus status) {
		SessionError error = Conversions.error(status);
		

		for (SessionListener l : listeners)
			l.onSessionFailed(this, error);
		for (SessionListener2 l : extendedListeners) {
			l.onCallError(this, error, message, null);

		}
	}

	@Override
	public void onMediaChangeRequested(Call call, boolean hadAudio,
			boolean hadVideo) {

		// check if video removed
		if (!call.isVideoEnabled() && hadVideo) {
			// video removed remotely
			for (SessionListener l : listeners)
				l.onSessionVideoRemovedRemotely(this);
		}
	}

	@Override
	public void onRemoteDisplayNameChanged(Call call, String displayName) {
		for(SessionListener l : listeners){
			// Basic listeners get the name through the address-change callback with a null
			// address; extended listeners also get a dedicated name callback.
			l.onSessionRemoteAddressChanged(this, null, displayName);
		}
		for (SessionListener2 listener : extendedListeners) {
			listener.onSessionRemoteDisplayNameChanged(this, displayName);
		}
	}

	@Override
	public void onRemoteMediaStream(Call call) {

	}

	@Override
	public void onStatusChanged(Call call, CallStatus status) {
		// Wraps the bare status in a CallResult so both overloads share one switch.
		onStatusChanged(call, new CallResult.CallResultBuilder().build(status));
	}

	@Override
	public void onStatusChanged(Call call, CallResult statusInfo) {
		Log.v(TAG, String.format("onStatusChanged call[%s] callStatus[%s],"
					+ " message[%s], reason[%s]", call.getId(),
					statusInfo.getCallStatus(), statusInfo.getMessage(),
					statusInfo.getReason()));

		switch (statusInfo.getCallStatus()) {
			case RINGING:
				// The state is set before the end-request check, so a call hung up here still
				// reads REMOTE_ALERTING until its ENDED status arrives.
				state = SessionState.REMOTE_ALERTING;
				if (endRequested) {
					doEnd();
					return;
				}

				for(SessionListener l : listeners){
					// The flag passed is true when the far end sends audio or video (early media).
					l.onSessionRemoteAlerting(this, call.isRemoteAudioOn() || call.isVideoEnabled());
				}
				break;

			case IN_CALL:
				state = SessionState.ESTABLISHED;
				if (endRequested) {
					doEnd();
					return;
				}

				// Re-applies video now that media is flowing, attaching the remote surface and
				// showing the views; an audio-only fallback call skips this.
				if (videoCapable) { 
					enableVideo(enableVideo);
				}
				
				// check if call started muted
				if(muteAudio){
					phone.setAudioEnabled(false);
				}
				
				if(muteVideo){
					phone.setVideoEnabled(false);
				}
				
				for(SessionListener l : listeners){
					l.onSessionEstablished(this);
				}
				break;

			case ENDED:
				state = SessionState.ENDED;
				// A far-end hang-up stops the call time too; a local end() has already set it.
				if (callEndTime == -1) {
					callEndTime = System.currentTimeMillis();
				}
				
				// Closes the call topic for far-end hang-ups too; a local end() has already done
				// so.
				disconnectTopic();
				

				for(SessionListener l : listeners){
					l.onSessionEnded(this);
				}
				teardownSpeakerphone();
				break;

			case ERROR:
				serviceAvailable = false;
				state = SessionState.FAILED;
				for (SessionListener2 l : extendedListeners) {
					l.onCallError(this, SessionError.FAILED, statusInfo.getMessage(), statusInfo.getReason());
				}
				for(SessionListener l : listeners){
					l.onSessionFailed(this, SessionError.FAILED);
				}
				teardownSpeakerphone();
				break;

			case BUSY:
				// A busy far end is reported as a normal end, not a failure, and the call topic is
				// left open.
				state = SessionState.ENDED;
				for(SessionListener l : listeners){
					l.onSessionEnded(this);
				}
				teardownSpeakerphone();
				break;

			case TIMED_OUT:
				state = SessionState.FAILED;
				for(SessionListener l : listeners){
					l.onSessionFailed(this, SessionError.TIMEOUT);
				}
				teardownSpeakerphone();
				break;

			case NO_MB_CAPACITY:
				// Capacity and generic errors also mark the service unavailable; the other failure
				// statuses leave isServiceAvailable as it was.
				serviceAvailable = false;
				state = SessionState.FAILED;
				for (SessionListener2 l : extendedListeners)
					l.onCapacityReached(this);
				for(SessionListener l : listeners){
					l.onSessionFailed(this, SessionError.CAPACITY_REACHED);
				}
				teardownSpeakerphone();
				break;

			case REQUEST_TERMINATED:
				state = SessionState.FAILED;
				for (SessionListener2 l : extendedListeners) {
					l.onCallError(this, SessionError.REQUEST_TERMINATED, statusInfo.getMessage(), statusInfo.getReason());
				}
				for(SessionListener l : listeners){
					l.onSessionFailed(this, SessionError.REQUEST_TERMINATED);
				}
				teardownSpeakerphone();
				break;

			case TEMPORARILY_UNAVAILABLE:
				state = SessionState.FAILED;
				for (SessionListener2 l : extendedListeners) {
					l.onCallError(this, SessionError.TEMPORARILY_UNAVAILABLE, statusInfo.getMessage(), statusInfo.getReason());
				}
				for(SessionListener l : listeners){
					l.onSessionFailed(this, SessionError.TEMPORARILY_UNAVAILABLE);
				}
				teardownSpeakerphone();
				break;
			case NOT_FOUND:
				state = SessionState.FAILED;
				for(SessionListener l : listeners){
					l.onSessionFailed(this, SessionError.NOT_FOUND);
				}
				teardownSpeakerphone();
				break;

			case MEDIA_UNAVAILABLE:
				// The state is not changed here, only media-error listeners are told and audio
				// routing is released.
				for (SessionListener2 l : extendedListeners)
					l.onGetMediaError(this);
				teardownSpeakerphone();
				break;

			default:
				break;
		}
	}

	/*
	 * Class to handle setting the context ID.
	 */
	public class ContextIDTask extends AsyncTask<Map<String, String>, Void, Bundle> {
		private String TAG = "ContextIDTask";

		@Override
		protected Bundle doInBackground(Map<String, String>... params) {
			Log.v(TAG, "doInBackground");
			
			// Set by setContextId and cleared in finally on every path. start() polls it under the
			// lock.
			HttpURLConnection conn = null;
			try {
				Log.i(TAG, "Invoking context ID configuration: " + contextId);

				URI server = user.getServerURL();
				String url = "";

				boolean isSecure = server.getScheme().equals("wss");

				// assume http or https
				if (isSecure) {
					url += "https://";
				} else {
					url += "http://";
				}
				
				// add the host and port
				url += server.getHost() + ":" + server.getPort();
				// add the alias of the service
				url += "/jaltatia/uui?";
				url += "callUuid=" + URLEncoder.encode(callID, "UTF-8") + "&";
				url += "context=" + URLEncoder.encode(contextId, "UTF-8");
				
				URL uuiUrl = new URL(url);

				// create the connection
				conn = (HttpURLConnection) uuiUrl.openConnection();

				// if secure configure it
				if (isSecure) {
					HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

					// Without a trust manager or hostname verifier from the user, the platform
					// defaults for HTTPS apply.
					if (user.getTrustManager() != null) {
						SSLContext ctx = SSLContext.getInstance("TLS");
						ctx.init(null, new TrustManager[] { user.getTrustManager() }, null);
						httpsConn.setSSLSocketFactory(ctx.getSocketFactory());
					}
					if (user.getHostnameVerifier() != null) {
						httpsConn.setHostnameVerifier(user.getHostnameVerifier());
					} 
				}

				// do the request
				conn.setRequestMethod("POST");
				// A POST with no body. Only the status code decides the outcome.
				conn.setDoOutput(false);

				Log.i(TAG, "Invoking UUI service: " + url);
				
				// if OK then we are done
				int responseCode = conn.getResponseCode();
				// Any status other than 200, like a failed post below, fails the session with
				// NO_UUI_HEADER and ends it.
				// end() takes the start/end lock.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "Failed to set context ID information: server returned: " + responseCode);
					uuiUpdateInProgress = false;
					callListenerSessionFailed(SessionError.NO_UUI_HEADER);
					
					// we started the call so lets end it
					end();
				} else {
					Log.i(TAG, "Context ID successfully applied");
				}

			} catch (Exception e) {
				Log.e(TAG, "Failed to set context ID information",e);
				uuiUpdateInProgress = false;
				callListenerSessionFailed(SessionError.NO_UUI_HEADER);
				// Runs on the AsyncTask thread, so it blocks while a start() holds the static
				// lock, then closes the topic and hangs up any call already placed.
				end();
				return null;
			} finally {
				// Clears the flag on the success path too; the failure paths already cleared it
				// before notifying listeners.
				uuiUpdateInProgress = false;
				// ensure the connection is closed
				if (conn != null) {
					conn.disconnect();
				}
			}

			// all OK
			return null;
		}

		@Override
		protected void onPostExecute(final Bundle result) {
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public long getCallTimeElapsed() {
		// Example: start at 1000 ms with no end yet and the clock at 4000 ms gives 3000; once the
		// end time is 6000 ms it stays fixed at 5000.
		if(this.callStartTime == -1)return -1;

		if (this.callEndTime == -1) {
			return System.currentTimeMillis() - this.callStartTime;
		}
		return this.callEndTime - this.callStartTime;
	}

	@Override
	public void onRemoteHeld(Call call) {
	}

	@Override
	public void onRemoteUnheld(Call call) {
	}

	@Override
	public void hold() {
		if(call != null){
			call.hold();
		}
	}

	@Override
	public void resume() {
		if(call != null){
			call.resume();
		}
	}

	@Override
	public void sendDTMF(DTMFType digit, boolean playAudio) {
		if(call != null){
			// Nothing happens when there is no call.
			call.sendDtmf(digit.toString(), playAudio);
		}
		
	}

	@Override
	public void onInboundQualityChanged(Call call, int inboundQuality) {
		for (SessionListener2 listener : extendedListeners) {
			listener.onQualityChanged(this, inboundQuality);
		}
	}

	@Override
	public void onTopicConnected(Topic topic, Map<String, Object> messageData) {
		Log.d(TAG, "Listening to call topic: " + topic.getTopicName());
	}

	@Override
	public void onTopicNotConnected(Topic topic, String errorText) {
		Log.d(TAG, "Failed to connect to call topic: " + topic.getTopicName());		
	}

	@Override
	public void onTopicDeleted(Topic topic, String message) {
		Log.d(TAG, "Call topic deleted: " + topic.getTopicName());		
	}

	@Override
	public void onTopicNotDeleted(Topic topic, String message) {
		Log.d(TAG, "Failed to delete to call topic: " + topic.getTopicName());		
	}

	@Override
	public void onTopicDeletedRemotely(Topic topic) {
		Log.d(TAG, "Call topic deleted: " + topic.getTopicName());		
	}

	@Override
	public void onMessageReceived(Topic topic, String message) {
		Log.d(TAG, "AED message received topic[" + topic.getTopicName()  + "] message:" + message);
		
		// handle the 181 redirect and 182 queued messages, which are
		// reported to the listeners separately
		try {
			// Messages that are not whole numbers are ignored by the NumberFormatException catch;
			// numeric codes other than 181 and 182 are dropped by the default case.
			int status = Integer.parseInt(message);
			switch (status) {
				case 181:
					for (SessionListener l : listeners)
						l.onSessionRedirected(this);
					break;
	
				case 182:
					for (SessionListener l : listeners)
						l.onSessionQueued(this);
					break;
	
				default:
					break;
			}
		} catch (NumberFormatException ignore) { }
	}

	@Override
	public void onTopicSubmitted(Topic topic, String dataId, String message, int seqno) {
		
	}

	@Override
	public void onTopicNotSubmitted(Topic topic, String dataId, String message, String errorMessage) {
		
	}

	@Override
	public void onDataDeleted(Topic topic, String dataId, int seqno) {
		
	}

	@Override
	public void onDataNotDeleted(Topic topic, String dataId, String errorMessage) {
		
	}

	@Override
	public void onTopicSent(Topic topic, String toSend) {
		
	}

	@Override
	public void onTopicNotSent(Topic topic, String toSend, String errorMessage) {
		
	}

	@Override
	public void onTopicUpdated(Topic topic, String dataId, String message,int seqno, boolean deleted) {
		
	}

	private String getTopicId() {
		// Same call ID as in the dialled address, so the topic is named for this one call.
		return "vivaldi:" + callID;
	}
}
