/*
 * Places and tracks one outgoing media call for a user. start() builds a SIP target address, opens
 * a per-call topic, routes audio to the speaker and asks the subclass to create the call; end()
 * closes the topic and hangs up. Status events from the call layer arrive in onStatusChanged,
 * which updates the SessionState and reports outcomes through abstract hooks that a subclass
 * implements. A context ID can be posted to the server on a background task, and start() holds off
 * while uuiUpdateInProgress is set. start() and end() share one static lock across all sessions,
 * and numeric topic messages become redirect or queue notifications.
 */
package com.jaltatia.clientplatform.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.jaltatia.clientplatform.api.BaseSession;
import com.jaltatia.clientplatform.api.DTMFType;
import com.jaltatia.clientplatform.api.SessionError;
import com.jaltatia.clientplatform.api.SessionState;
import com.jaltatia.vivaldi.internal.Call;
import com.jaltatia.vivaldi.internal.CallListener;
import com.jaltatia.vivaldi.internal.CallResult;
import com.jaltatia.vivaldi.internal.CallStatus;
import com.jaltatia.vivaldi.internal.MediaCreationException;
import com.jaltatia.vivaldi.internal.MediaError;
import com.jaltatia.vivaldi.internal.MediaSession;
import com.jaltatia.vivaldi.internal.Topic;
import com.jaltatia.vivaldi.internal.TopicFactory;
import com.jaltatia.vivaldi.internal.TopicListener;
import com.jaltatia.vivaldi.internal.VivaldiClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public abstract class BaseSessionImpl implements BaseSession, CallListener, TopicListener {

	// For certain operations like end call and start call we need a lock.
	// This lock is used for that.
	private static final Object CALL_START_END_LOCK = new Object();

	private static String TAG = BaseSessionImpl.class.getSimpleName() ;
	
	/**
	 * Assigned in start() from the user's client. Until then the audio setters only store their
	 * flags, and start() applies them.
	 */
	private MediaSession phone;
	private BaseUserImpl user;
	/**
	 * Set by makeCall or retryCall in start(). It stays null if creation fails, and doEnd resets
	 * it to null, so hold, resume, DTMF and the remote name check it first.
	 */
	private Call call;
	/**
	 * Cleared by creation failures and by the ERROR and NO_MB_CAPACITY statuses. Each start() sets
	 * it back to true.
	 */
	private boolean serviceAvailable;

	private String remoteAddress;
	private String contextId;

	/**
	 * The setters and start() send audio only when it is enabled and not muted, so the two flags
	 * stay independent of each other.
	 */
	private boolean enableAudio = true, muteAudio = false;

	/**
	 * Moves to INITIATING in start(), then to REMOTE_ALERTING, ESTABLISHED, ENDED or FAILED as
	 * status events arrive.
	 */
	private SessionState state = SessionState.IDLE;

	/**
	 * Taken once from the user's counter. It tags the SIP address as calluuid, names the topic and
	 * keys the context ID post, so all three refer to the same call.
	 */
	private String callID;

	private boolean endRequested = false;

	/**
	 * Volatile because the background task clears it on its own thread while start() reads it
	 * under the lock.
	 */
	private volatile boolean uuiUpdateInProgress = false;

	/**
	 * -1 means not recorded; getCallTimeElapsed treats these values as markers.
	 */
	private long callStartTime = -1;
	private long callEndTime = -1;

	private Topic topic;
	private TopicFactory topicManager;

	/**
	 * Create the call object and assign a CallID to it, unique for this user.
	 */
	public BaseSessionImpl(BaseUserImpl user) {
		this.user = user;
		this.callID=user.getNextCallID();
		serviceAvailable = true;
	}

	@Override
	public void setContextId(String contextId) {
		this.contextId = contextId;
		// The task runs asynchronously. The flag is set before it is queued, so until it finishes
		// start() sees uuiUpdateInProgress and may wait or fail.
		uuiUpdateInProgress = true;
		// The empty map only fills the AsyncTask parameter; doInBackground reads callID and
		// contextId from the enclosing session's fields.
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
	 * Reaches the media session only after start() has fetched phone; before that, start() applies
	 * the stored flag.
	 */
	public void enableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
		if(phone != null){
			phone.setAudioEnabled(enableAudio && !muteAudio);
		}
	}

    public boolean isAudioEnabled() {
		return enableAudio;
	}

	@Override
	public void muteAudio(boolean muteAudio) {
		this.muteAudio = muteAudio;
		if(phone != null){
			phone.setAudioEnabled(enableAudio && !muteAudio);
			// The mute callback fires only when phone exists, so muting before start() stores the
			// flag without notifying the subclass.
			onSessionAudioMuteStatusChanged(muteAudio);
		}
	}

	abstract void onSessionAudioMuteStatusChanged(boolean muteAudio);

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

	/**
     * Calls the remote contact
     */
	@Override
    public void start() {

		// The static lock serialises start() with end(), including the end() that the context ID
		// task calls, across every session instance.
		synchronized (CALL_START_END_LOCK) {
				Log.i(TAG,"Starting session ");

				if(uuiUpdateInProgress)
				{
					/* Setting the context ID is still running.
					 * Wait for a short time to see if it completes on its own.
					 */
					
					try {
						// One 500 ms grace period. If the task is still posting afterwards, the
						// session fails with NO_UUI_HEADER and no call is made.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Log.e(TAG, "Cannot create new call as setting Context ID is still in progress");
					}
					if (uuiUpdateInProgress) {
						Log.e(TAG, "Cannot create new call as setting Context ID is still in progress");
						callListenerSessionFailed(SessionError.NO_UUI_HEADER);
						return;
					}
				}

				VivaldiClient uc = user.getUC();
				topicManager = uc.getTopicFactory();
				phone = uc.getSession();
				// Any remote stream on the shared media session counts as a call in progress. The
				// new session then fails before state, speaker routing or the topic are touched.
				if (phoneHasAnActiveCall()) {
					Log.e(TAG, "Cannot create new call as a call is currently in progress");
					callListenerSessionFailed(SessionError.IN_PROGRESS);
					return;
				}

				serviceAvailable = true;

				setupSpeakerphone();

				/* Record call timings */
				callStartTime = System.currentTimeMillis();
				// Clearing the end time restarts the elapsed clock for this call; -1 marks the
				// call as still running.
				callEndTime = -1;

				// The topic is opened before dialling, with this session as listener, so redirect
				// and queue messages for this callID can arrive.
				topic = topicManager.createTopic(getTopicId(), this);
				phone.setAudioEnabled(enableAudio && !muteAudio);

				preCallHandleVideo();

				// remoteAddress must be set before start(), because a null value fails in
				// startsWith.
				String targetAddress = generateValidateCallingAddress(getRemoteAddress());

				// Make the call.
				try {
					// If creation then fails, setStateFailedAndCallErrorListener moves the state
					// on to FAILED.
					state = SessionState.INITIATING;
					Log.i(TAG,"Creating call: ");
					call = makeCall(targetAddress);

					postCallHandleVideo();
				} catch (MediaCreationException e) {
					Log.e(TAG,"Error creating call",e);
					// A missing microphone is never retried. Other errors get one retry only when
					// the subclass allows it, and a second failure goes through the same failure
					// path.
					if(e.getCreationError() == MediaError.MICROPHONE_UNAVAILABLE){
						setStateFailedAndCallErrorListener(e);
					}
					else if (ableToRetryCall(e)) {
						try {
							call = retryCall(targetAddress);
						} catch (MediaCreationException retryError) {
							Log.e(TAG,"Error creating call",retryError);
							setStateFailedAndCallErrorListener(retryError);
						}
					}
					else {
						setStateFailedAndCallErrorListener(e);
					}
				}
		}
	}

	abstract boolean ableToRetryCall(MediaCreationException e);

	abstract Call retryCall(String targetAddress) throws MediaCreationException;

	abstract Call makeCall(String targetAddress) throws MediaCreationException;

	/**
	 * Inspects the shared media session's streams rather than this session's call field.
	 */
	private boolean phoneHasAnActiveCall() {
		return phone.getRemoteStreams().size() > 0;
	}

	/**
	 * Order: FAILED first, then the listeners, then the service is marked unavailable and speaker
	 * routing is undone with the headset receiver unregistered.
	 */
	private void setStateFailedAndCallErrorListener(MediaCreationException e) {
		state = SessionState.FAILED;
		callErrorListener(e);
		serviceAvailable = false;
		teardownSpeakerphone();
	}

	private void callErrorListener(MediaCreationException e) {
		// Maps creation errors to session errors. The two device errors also call onGetMediaError
		// before the failure callback, and any other code falls to FAILED.
		switch(e.getCreationError()){
		case MICROPHONE_UNAVAILABLE:
			onGetMediaError();
			callListenerSessionFailed(SessionError.MICROPHONE_UNAVAILABLE);
			break;
		case CAMERA_UNAVAILABLE: 
			onGetMediaError();
			callListenerSessionFailed(SessionError.CAMERA_UNAVAILABLE);
			break;
		case CALL_IN_PROGRESS: 
			callListenerSessionFailed(SessionError.IN_PROGRESS);
			break;
		default: 
			callListenerSessionFailed(SessionError.FAILED);
			break;
		}
	}

	abstract void onGetMediaError();

	private void callListenerSessionFailed(SessionError sessionError) {
		onSessionFailed(sessionError);
	}

	abstract void onSessionFailed(SessionError sessionError);

	private String generateValidateCallingAddress(String remoteAddress) {
		String targetAddress = remoteAddress;
		
		if(!targetAddress.startsWith("sip")) {
			targetAddress = "sip:" + targetAddress;
		}
		if(targetAddress.indexOf("@") < 0) {
			targetAddress = targetAddress + "@" + user.getDefaultDomain();
		}
		
		// Append the call ID as the calluuid parameter.
		targetAddress = targetAddress + ";calluuid=" + callID;
		
		return targetAddress;
	}

	abstract void preCallHandleVideo();

	abstract void postCallHandleVideo();

	abstract void inCallHandleVideo();

	@Override
    public void sendDTMF(DTMFType dtmfType) {
		sendDTMF(dtmfType, true);
	}

	@Override
	public String getRemoteDisplayName(){
		// Null before a call is created and again after doEnd.
		return call != null ? call.getRemoteName() : null;
	}
	
	/**
	 * Stops the current call.
	 */
	@Override
    public void end() {
		synchronized (CALL_START_END_LOCK) {
			// The end time is stamped even when no call exists. The ENDED status only fills an
			// unset value, so this timestamp wins.
			callEndTime = System.currentTimeMillis();
			disconnectTopic();

			if (call != null) {
				doEnd();
			}
		}
	}

	private void disconnectTopic() {
		// Topic is null before the first start(), so ending an unstarted session skips closing.
		if(topic != null) {
			topic.addListener(this);
			topic.closeTopic(true);
		}
	}

	/**
	 * Processes an end call operation.
	 */
	private synchronized void doEnd() {
		endRequested = false;

		if (call != null) {
			call.end();
			// Setting call to null makes a repeated end() skip call.end(), and hold, resume and DTMF
			// become no-ops.
			call = null;
		}

		// Video is switched off and speaker routing restored after the call has been cleared.
		phone.setVideoEnabled(false);
		teardownSpeakerphone();
	}

    /** ----------------------- Speakerphone Control -------------------------- */

	// Receiver for ACTION_HEADSET_PLUG, re-applies audio routing when a headset is plugged or unplugged.
	private BroadcastReceiver headphoneReceiver = null;

	/**
	 * Each call registers a new headset receiver and applies routing once right away.
	 * teardownSpeakerphone later unregisters it.
	 */
	private synchronized void setupSpeakerphone() {
		// Add the receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		Context context = user.getClientPlatform().getContext();

		headphoneReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is 0 for unplugged, 1 for plugged in and -1 when absent. It only feeds
				// the log, because routing is recomputed from AudioManager.
				int headsetState = intent.getIntExtra("state", -1);
				String status;
				switch (headsetState) {
					case 0:
						status = "Unplugged";
						break;
					case 1:
						status = "Plugged in";
						break;
					default:
						status = "Unknown";

				}
				Log.d(TAG,"Headphone state: " + status);
				setAudioRouting(true);
			}
		};
		context.registerReceiver(headphoneReceiver, filter);
		setAudioRouting(true);
	}

	/**
	 * Takes the call out of speakerphone mode by restoring default audio
	 * routing.
	 */
	private synchronized void teardownSpeakerphone() {
		Context context = user.getClientPlatform().getContext();

		// The null check lets the many failure and end paths call teardown repeatedly; only the
		// first one unregisters.
		if (headphoneReceiver!=null) {
			context.unregisterReceiver(headphoneReceiver);
			headphoneReceiver = null;
		}
		setAudioRouting(false);
	}

	/**
	 * true routes to the speaker unless a wired headset is on; false always turns the speaker off.
	 */
	private synchronized void setAudioRouting(boolean inCall) {

		Context context = user.getClientPlatform().getContext();

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (inCall) {
			// Use the speakerphone unless a wired headset is plugged in.
			audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
		} else {
			audioManager.setSpeakerphoneOn(false);
		}
	}
	
	/* ---------------------- CallListener Implementation ------------------ */

	/** @see CallListener */
	@Override
	public void onDialFailed(Call call, String message, CallStatus callStatus) {
		// Failure is reported before the dial error detail, which carries no reason string.
		SessionError sessionError = Conversions.error(callStatus);
		onSessionFailed(sessionError);
		onDialError(sessionError, message, null);
	}

	abstract void onDialError(SessionError sessionError, String message, String reason);

	public void onCallFailed(Call call, String message, CallStatus callStatus){
		final SessionError sessionError = Conversions.error(callStatus);
		onSessionFailed(sessionError);
		onCallError(sessionError, message, null);
	}

	abstract void onCallError(SessionError sessionError, String message, String reason);

	@Override
	public void onRemoteMediaStream(Call call) {
	}

	@Override
	public void onMediaChangeRequested(Call call, boolean hadAudio, boolean hadVideo) {
		// Only a downgrade counts: video was on before the change request and is off now.
		if (!call.isVideoEnabled() && hadVideo) {
			onSessionVideoRemovedRemotely();
		}
	}

	abstract void onSessionVideoRemovedRemotely();

	@Override
	public void onRemoteHeld(Call call) {}

	@Override
	public void onRemoteUnheld(Call call) {}

	@Override
	public void onStatusChanged(Call call, CallStatus callStatus) {
		// Wraps a bare status in a CallResult built from the status alone, so both overloads share
		// one switch.
		onStatusChanged(call, new CallResult.CallResultBuilder().build(callStatus));
	}

    @Override
    public void onStatusChanged(Call call, CallResult callResult) {
        Log.v(TAG, String.format("onStatusChanged call[%s] callStatus[%s], message[%s], reason[%s]", call.getId(), callResult.getCallStatus(), callResult.getMessage(), callResult.getReason()));

        // Statuses not listed leave state untouched. Terminal cases tear down speaker routing,
        // while IN_CALL and RINGING keep it in place.
        switch(callResult.getCallStatus()) {

            case MEDIA_UNAVAILABLE:
                // MEDIA_UNAVAILABLE reports the device error and restores routing but leaves the
                // state as it was.
                onGetMediaError();
                teardownSpeakerphone();
                break;

            // Busy is reported as an ended session, not a failure, and does not stamp the end
            // time.
            case BUSY:
                state = SessionState.ENDED;
                onSessionEnded();
                teardownSpeakerphone();
                break;

            case ENDED:
                state = SessionState.ENDED;
                // A far-end hang-up stops the call time too; a local end() has already set it.
                if (callEndTime == -1) {
                    callEndTime = System.currentTimeMillis();
                }
                disconnectTopic();
                onSessionEnded();
                teardownSpeakerphone();
                break;

            case ERROR:
                // Marking the service unavailable here also makes isServiceAvailable report false
                // until the next start().
                serviceAvailable = false;
                state = SessionState.FAILED;
                onCallError(SessionError.FAILED, callResult.getMessage(), callResult.getReason());
                onSessionFailed(SessionError.FAILED);
                teardownSpeakerphone();
                break;

            case IN_CALL:
                state = SessionState.ESTABLISHED;
                // A pending end request hangs up as soon as the call answers, so the established
                // callback is skipped.
                if (endRequested) {
                    doEnd();
                    return;
                }

                inCallHandleVideo();

                // The phone and the remote are in a call, and if muteAudio
                // is already set, then disable audio.
                if(muteAudio) {
                    phone.setAudioEnabled(false);
                }

                onSessionEstablished();
                break;

            case NOT_FOUND:
                // Unlike ERROR, these failures leave serviceAvailable as it was.
                state = SessionState.FAILED;
                onSessionFailed(SessionError.NOT_FOUND);
                teardownSpeakerphone();
                break;

            case RINGING:
                state = SessionState.REMOTE_ALERTING;
                // Same pending-end check as IN_CALL, so an end request made while dialling takes
                // effect at the first ringing event.
                if (endRequested) {
                    doEnd();
                    return;
                }

                // The argument is true when the far end sends audio or video (early media).
                onSessionRemoteAlerting(call.isRemoteAudioOn() || call.isVideoEnabled());
                break;

            case TIMED_OUT:
                state = SessionState.FAILED;
                onSessionFailed(SessionError.TIMEOUT);
                teardownSpeakerphone();
                break;

            case NO_MB_CAPACITY:
                // Capacity exhaustion is reported through onCapacityReached before the generic
                // failure callback, and it also marks the service unavailable.
                serviceAvailable = false;
                state = SessionState.FAILED;
                onCapacityReached();
                onSessionFailed(SessionError.CAPACITY_REACHED);
                teardownSpeakerphone();
                break;

            case REQUEST_TERMINATED:
                state = SessionState.FAILED;
                onCallError(SessionError.REQUEST_TERMINATED, callResult.getMessage(), callResult.getReason());
                onSessionFailed(SessionError.REQUEST_TERMINATED);
                teardownSpeakerphone();
                break;

            case TEMPORARILY_UNAVAILABLE:
                state = SessionState.FAILED;
                onCallError(SessionError.TEMPORARILY_UNAVAILABLE, callResult.getMessage(), callResult.getReason());
                onSessionFailed(SessionError.TEMPORARILY_UNAVAILABLE);
                teardownSpeakerphone();
                break;

        }
    }

	abstract void onSessionEnded();
	abstract void onSessionEstablished();
	abstract void onSessionRemoteAlerting(boolean earlyMedia);
	abstract void onCapacityReached();

	@Override
	public void onRemoteDisplayNameChanged(Call call, String remoteDisplayName) {
		// Only the display name changed, so the address argument is passed as null.
		onSessionRemoteAddressChanged(null, remoteDisplayName);
		onSessionRemoteDisplayNameChanged(remoteDisplayName);
	}

	abstract void onSessionRemoteAddressChanged(String remoteAddress, String remoteDisplayName);
	abstract void onSessionRemoteDisplayNameChanged(String remoteDisplayName);

	@Override
	public void onInboundQualityChanged(Call call, int inboundQuality) {
		onQualityChanged(inboundQuality);
	}

	abstract void onQualityChanged(int inboundQuality);
	
	//Description: Issue REST API call to pass Context ID 
	public class ContextIDTask extends AsyncTask<Map<String, String>, Void, Bundle> {

        /**
         * Shadows the session's TAG so log lines from the background thread are labelled
         * separately.
         */
        private String TAG = "ContextIDTask";

        @Override
		protected Bundle doInBackground(Map<String, String>... params) {  
			Log.v(TAG, "doInBackground");

			// setContextId set the flag, and start() reads it to hold off dialling until the context
			// ID has been posted; the finally block clears it on every path.
			Bundle result = null;			
			HttpURLConnection conn = null;
			try {
				Log.i(TAG, "Invoking context ID configuration: " + contextId);								
								
				URI server = user.getServerURL();
				String urlString = "";
				
				// If connecting via secure connection to the Vivaldi server, then 
				// communicate with it (for UUI configuration) via HTTPS
				boolean isSecure = server.getScheme().equals("wss");
				if(isSecure){
					urlString = urlString + "https://";
				} else {
					urlString = urlString + "http://";
				}
				
				
				// The request reuses the server's host and port, with callUuid and context
				// URL-encoded in UTF-8 into the query string.
				urlString = urlString + server.getHost() + ":" + server.getPort();
				urlString += "/jaltatia/uui?";
				urlString += "callUuid=" + URLEncoder.encode(callID, "UTF-8") + "&";
				// A null context ID throws here and lands in the catch block, which fails and ends
				// the session.
				urlString += "context=" + URLEncoder.encode(contextId, "UTF-8");
				URL url = new URL(urlString);

				conn = (HttpURLConnection) url.openConnection();
				
				if(isSecure) {
					// If connecting over HTTPS, set the trust manager
					// and hostname verifier provided via the user.
					HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
					
					// Without a user trust manager or hostname verifier, the connection keeps the
					// platform defaults.
					if(user.getTrustManager() != null){
						SSLContext sslContext = SSLContext.getInstance("TLS");
						sslContext.init(null, new TrustManager[] { user.getTrustManager() }, null);
						httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
					}
					
					if(user.getHostnameVerifier() != null){
						httpsConn.setHostnameVerifier(user.getHostnameVerifier());
					}
					
				}
				
				
				conn.setRequestMethod("POST"); 

				// No body is written; both values travel in the query string.
				conn.setDoOutput(false); 

				Log.i(TAG, "Invoking UUI service: " + urlString);
				// Reading the response code sends the request and blocks this background thread
				// until the server answers.
				int resp = conn.getResponseCode();

				// Any response other than 200, like a failed post below, fails the session and ends
				// it from this background thread, which takes the shared start/end lock.
				if (resp != HttpURLConnection.HTTP_OK)
				{
					Log.e(TAG, "Failed to set context ID information: server returned: " + resp);
					uuiUpdateInProgress = false;
					callListenerSessionFailed(SessionError.NO_UUI_HEADER);
					end();
				}

				Log.i(TAG, "Context ID successfully applied");
			} catch (Exception e){
				Log.e(TAG, "Failed to set context ID information", e);
				uuiUpdateInProgress = false;
				callListenerSessionFailed(SessionError.NO_UUI_HEADER);
				end();
				return null;
			}
			finally {
				// Clears the flag on every path, including success, so a waiting start() can
				// proceed; the connection is released if it was opened.
				uuiUpdateInProgress=false;
				if (conn != null)
					conn.disconnect();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Bundle result) {
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Example: started at 1000 ms and ended at 4500 ms gives 3500. While still running it gives
	 * now minus 1000, and it gives -1 before any start().
	 */
	@Override
    public long getCallTimeElapsed() {
		
		// count time only if call has been started
		if (callStartTime == -1)
			return -1;
		
		// call still in progress
		if (callEndTime == -1) {
			return System.currentTimeMillis()-callStartTime;
		}

		return callEndTime - callStartTime;				
	}

	@Override
	public void hold() {
		// Hold and resume do nothing without a live call.
		if (call != null)
			call.hold();
	}

	@Override
	public void resume() {
		if (call != null)
			call.resume();
	}

	@Override
	public void sendDTMF(DTMFType dtmfType, boolean playLocal) {
		if(call != null) {
			// The tone is sent as the enum's string form, and playLocal decides whether it is also
			// played on this device.
			call.sendDtmf(dtmfType.toString(), playLocal);
		}
	}
	
	/* ---------------------- TopicListener Implementation ------------------ */
	
	@Override
	public void onTopicConnected(Topic topic, Map<String, Object> commandData) {
		Log.d(TAG, "Listening to call topic: " + topic.getTopicName());
	}
	
	@Override
	public void onTopicNotConnected(Topic topic, String message) {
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
		Log.d(TAG, "AED message received topic[" + topic.getTopicName() + "] message:" + message);	
		// Messages are numeric codes: 181 maps to redirected and 182 to queued. Other numbers and
		// non-numeric text are ignored.
		int status = -1;
		
		try{
			status = Integer.parseInt(message);
			
			switch(status) {
				case 181: 
					onSessionRedirected();
	        		break;
				case 182:
					onSessionQueued();
					break;
			}
			
		} catch(NumberFormatException nfe) {
			
		}

	}
	abstract void onSessionRedirected();
	abstract void onSessionQueued();

	@Override
	public void onTopicSubmitted(Topic topic, String key, String value, int version) {
		// Unused in AED topic
	}

	@Override
	public void onTopicNotSubmitted(Topic topic, String key, String value, String message) {
		// Unused in AED topic
	}

	@Override
	public void onDataDeleted(Topic topic, String key, int version) {
		// Unused in AED topic
	}

	@Override
	public void onDataNotDeleted(Topic topic, String key, String message) {
		// Unused in AED topic
	}

	@Override
	public void onTopicSent(Topic topic, String datum) {
		// Unused in AED topic
	}

	@Override
	public void onTopicNotSent(Topic topic, String datum, String message) {
		// Unused in AED topic
	}
	
	@Override
	public void onTopicUpdated(Topic topic, String key, String value, int version, boolean deleted) {
		// Unused in AED topic
	}

	/** Computes the ID to use for the call topic based on the call ID of the session.
	 * @return Topic ID for the call.
	 */
	private String getTopicId() {
		// The prefixed call ID ties the topic to the same callID sent as calluuid and in the
		// context ID post.
		return "vivaldi:" + callID;
	}
	
	/**
	 * Package-level accessors let subclasses reach the media session and current call, both null
	 * before start().
	 */
	MediaSession getPhone() {
		return phone;
	}
	
	Call getCall() {
		return call;
	}
}
