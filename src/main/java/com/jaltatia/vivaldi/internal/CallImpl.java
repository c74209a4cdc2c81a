/*
 * Models one call: it holds the call's identity, remote party, media directions and state. It
 * turns signaling and ICE events into CallStatus changes for the registered CallListeners, and
 * passes media work to its PeerConnectionClient and call control to PhoneImpl. setup stores the
 * audio and video directions that each later offer or answer request reuses. updateStatus combines
 * the state from setCallState with the SDP state and the ICE flag to reach MEDIA_PENDING or
 * IN_CALL. DTMF digits go through a queue and timer shared by all instances and play on a timer
 * thread. Statistics feed a CallQualityCalculator, built on first use, and listeners hear when the
 * score changes.
 */
package com.jaltatia.vivaldi.internal;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.acbrtc.MediaStream;
import org.acbrtc.SdpObserver;
import org.acbrtc.StatsReport;

/**
 * Implementation of the {@link Call} interface.
 *
 * @see Call
 */
public class CallImpl implements Call, CallStatsListener {
    /**
     * Offer/answer progress; updateStatus treats only ANSWERED as ready for media.
     */
    public enum SdpState {
        NONE, OFFERING, OFFERED, ANSWERED
    }

    /**
     * Connection state, set from outside through setCallState; updateStatus acts only on CONNECTED
     * and RINGING, and other values leave the status as it is.
     */
    public enum CallState {
        UNKNOWN, DIALLING, RINGING, CONNECTED
    }

    /**
     * Set by a successful setup; once it is true, updateRemoteMedia rejects remote video when
     * local video cannot be sent.
     */
    public boolean setupComplete;

    /**
     * Volatile, so a state written on one thread is seen by updateStatus on another.
     */
    private volatile SdpState sdpState;
    private final PhoneImpl phoneManager;
    /**
     * Concurrent set, so listeners can be added or removed while another thread iterates it for a
     * callback without ConcurrentModificationException; adding the same listener twice keeps one
     * entry.
     */
    private final Set<CallListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<CallListener, Boolean>());
    private String callId;
    private String remoteAddress;
    private String remoteDisplayName;
    private boolean remoteHeld = false;
    /**
     * Last status passed to setStatus; setStatusWithInfo leaves it unchanged.
     */
    private CallStatus callStatus = CallStatus.UNINITIALIZED;
    private CallState callState = CallState.UNKNOWN;
    /**
     * Defaults that offer and answer requests use if setup has not run: audio both ways and no
     * video.
     */
    private MediaDirection audioDirection = MediaDirection.SEND_AND_RECEIVE;
    private MediaDirection videoDirection = MediaDirection.NONE;

    private boolean remoteAudioOn = false;
    private boolean remoteVideoOn = false;
    private boolean onHold = false;
    private boolean ended = false;
    private PeerConnectionClient peerConnectionClient;
    /**
     * Static, so digits from every call share one queue of at most 20 pending digits and one
     * timer; the timer is read and replaced only while the CallImpl.class lock is held.
     */
    protected static ArrayBlockingQueue<String> dtmfQueue = new ArrayBlockingQueue<String>(20);
    protected static Timer dtmfTimer = null;
    /**
     * Set from outside through setIceConnected; updateStatus needs it true before it reports
     * IN_CALL.
     */
    private boolean iceConnected = false;
    /**
     * Last score sent to listeners; it starts at 0, so a first score of 0 is not reported.
     */
    private int callQuality;
    /**
     * Created on the first statistics callback with the directions current at that moment; later
     * changes to the directions do not reach it.
     */
    private CallQualityCalculator qualityCalculator;

    /**
     * Timer task that drains the shared DTMF queue, muting local audio while digits play and
     * restoring the earlier track states afterwards. Digits are sent through the call whose
     * sendDtmf scheduled the task, whichever call queued them, and that call's localPlayback flag
     * applies to every digit the task plays.
     */
    private class DtmfTask extends TimerTask {

        private final ToneGenerator toneGenerator;

        private final boolean localPlayback;

        public DtmfTask(boolean localPlayback) {
            this.localPlayback = localPlayback;
            // Each task owns one ToneGenerator on the DTMF stream at full volume and releases it
            // at the end of run.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        }

        @Override
        public void run() {
            // Save the original audio track states ...
            Map states = LocalMediaManager.getInstance().getAudioTrackStates();

            // Play the queued digits ...
            String code = null;
            // The outer loop repeats when the device wait below finds new digits, so digits typed
            // in quick succession play under one mute.
            while (!dtmfQueue.isEmpty()) {

                // mute local audio while the digits are sent
                LocalMediaManager.getInstance().setAudioEnabled(false);

                // The inner loop empties the queue, including digits added while it runs.
                while ((code = CallImpl.dtmfQueue.poll()) != null) {
                    if (playDigit(code)) {
                        try {
                            // A 250 ms pause after each valid digit, against a 200 ms tone, leaves
                            // a 50 ms gap between tones; invalid characters are skipped with no
                            // pause.
                            Thread.sleep(250);
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // ***WORKAROUND START***
                // On "flo" devices, wait briefly for further digits before going on.
                if ("flo".equals(Build.DEVICE)) {

                    // Polls every 10 ms for up to 250 ms and stops early once a digit arrives,
                    // which sends control back to the outer loop.
                    long start = System.currentTimeMillis();
                    long elapsed = 0;
                    long duration = 250;

                    do {
                        try {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        elapsed = System.currentTimeMillis() - start;
                    } while (elapsed < duration && CallImpl.dtmfQueue.isEmpty());
                }
                // ***WORKAROUND END***
            }

            // Restore the original audio track states ...
            LocalMediaManager.getInstance().setAudioTrackStates(states);

            toneGenerator.release();
            // The same lock as in sendDtmf, so clearing the timer and checking the queue happen as
            // one step for any sender.
            synchronized (CallImpl.class) {
                // Cancelling from inside its own task is allowed; this run finishes and the timer
                // thread then ends.
                CallImpl.dtmfTimer.cancel();
                CallImpl.dtmfTimer.purge();
                CallImpl.dtmfTimer = null;
                // Digits queued after the loop ended saw the timer still set, so they are played by
                // a new task.
                if (!dtmfQueue.isEmpty()) {
                    CallImpl.dtmfTimer = new Timer("DTMF timer");
                    CallImpl.dtmfTimer.schedule(new DtmfTask(localPlayback), 0);
                }
            }
        }

        private boolean playDigit(String code) {

            boolean digitPlayed = true;

            // Accepts exactly one character from the DTMF set, so longer strings fail the match; a
            // matching digit is sent to the remote side whether or not it is also played locally.
            if (code.matches("[0-9A-D*#]")) {

                phoneManager.sendDtmf(CallImpl.this, code);

                if (localPlayback) {

                    // Starts as the '0' tone: '0' has no case of its own, falls to the default
                    // branch and keeps this value.
                    int tone = ToneGenerator.TONE_DTMF_0;
                    switch (code.charAt(0)) {
                        case '1':
                            tone = ToneGenerator.TONE_DTMF_1;
                            break;
                        case '2':
                            tone = ToneGenerator.TONE_DTMF_2;
                            break;
                        case '3':
                            tone = ToneGenerator.TONE_DTMF_3;
                            break;
                        case '4':
                            tone = ToneGenerator.TONE_DTMF_4;
                            break;
                        case '5':
                            tone = ToneGenerator.TONE_DTMF_5;
                            break;
                        case '6':
                            tone = ToneGenerator.TONE_DTMF_6;
                            break;
                        case '7':
                            tone = ToneGenerator.TONE_DTMF_7;
                            break;
                        case '8':
                            tone = ToneGenerator.TONE_DTMF_8;
                            break;
                        case '9':
                            tone = ToneGenerator.TONE_DTMF_9;
                            break;
                        case '*':
                            tone = ToneGenerator.TONE_DTMF_S;
                            break;
                        case '#':
                            tone = ToneGenerator.TONE_DTMF_P;
                            break;
                        case 'A':
                            tone = ToneGenerator.TONE_DTMF_A;
                            break;
                        case 'B':
                            tone = ToneGenerator.TONE_DTMF_B;
                            break;
                        case 'C':
                            tone = ToneGenerator.TONE_DTMF_C;
                            break;
                        case 'D':
                            tone = ToneGenerator.TONE_DTMF_D;
                            break;
                        default:
                            break;
                    }

                    // startTone returns without waiting for the 200 ms tone, so the sleep in run
                    // is what paces the digits.
                    toneGenerator.startTone(tone, 200);
                }
            }
            else {
                // Tells run to skip the pause for this character.
                digitPlayed = false;
            }

            return digitPlayed;
        }
    }

    /**
     * A null callId is replaced by a generated one, and a supplied one is kept as given. Status
     * and SDP state are then set to their starting values, which also runs the listener loop
     * before any listener can be registered.
     */
    public CallImpl(String callId, String remoteAddress, final PhoneImpl phoneManager, final PeerConnectionClient peerConnectionClient) {
        this.remoteAddress = remoteAddress;
        if (callId == null) {
          // Builds a 36-character random string in the version-4 UUID layout, then prefixes it
          // with CL-.
          final char[] hexDigits = "0123456789abcdef".toCharArray();
          final char[] callIdChars = new char[36];
          for (int i = 0; i < callIdChars.length; i++) {
              callIdChars[i] = hexDigits[(int)Math.floor(Math.random() * 16.0)];
          }
          // Position 14 holds the version digit.
          callIdChars[14] = '4';
          // Keeps the low two bits of the character's code and sets bit 8, giving index 8 to 11,
          // that is 8, 9, a or b; for example 'f' (code 102) gives 102 & 3 = 2, index 10, 'a'.
          callIdChars[19] = hexDigits[8 | (callIdChars[19] & 3)];
          // The dashes split the string into groups of 8-4-4-4-12 characters.
          callIdChars[8] = callIdChars[13] = callIdChars[18] = callIdChars[23] = '-';
          callId = "CL-" + String.valueOf(callIdChars);
        }
        this.callId = callId;
        this.phoneManager = phoneManager;
        setStatus(CallStatus.UNINITIALIZED);
        setSdpState(SdpState.NONE);
        this.peerConnectionClient = peerConnectionClient;
        Log.i("CallImpl", "CallImpl constructed: callId=" + callId + ", address=" + remoteAddress + ", PhoneImpl=" + phoneManager +
                ", PeerConnectionClient=" + peerConnectionClient);
    }

    void setSdpState(SdpState sdpState) {
        this.sdpState = sdpState;
    }

    SdpState getSdpState() {
        return sdpState;
    }

    void setIceConnected(boolean iceConnected) {
        this.iceConnected = iceConnected;
    }

    boolean isIceConnected() {
        return iceConnected;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    @Override
    public String getRemoteName() {
        return remoteDisplayName;
    }

    /**
     * Stores the directions even when it fails. It succeeds only when the remote address is
     * non-empty; success sets setupComplete and moves the status to SETUP, which notifies
     * listeners.
     */
    public boolean setup(MediaDirection audioDirection, MediaDirection videoDirection) {
        Log.d("CallImpl", "setup");
        this.audioDirection = audioDirection;
        this.videoDirection = videoDirection;
        boolean isSuccessful = false;
        if (TextUtils.isEmpty(remoteAddress)) {
            Log.w("CallImpl", "remote address is null or empty");
        } else {
            setupComplete = true;
            isSuccessful = true;
            setStatus(CallStatus.SETUP);
        }
        return isSuccessful;
    }

    @Override
    public void end() {
        Log.d("CallImpl", "end");
        // Set before PhoneImpl is asked to end the call, so isEnded is already true during that
        // call; listeners receive ENDED afterwards.
        ended = true;
        phoneManager.endCall(this);
        setStatus(CallStatus.ENDED);
    }

    /**
     * Same steps as end, kept as a separate entry point for disconnects.
     */
    public void endOnDisconnect() {
        Log.d("CallImpl", "endOnDisconnect");
        ended = true;
        phoneManager.endCall(this);
        setStatus(CallStatus.ENDED);
    }

    @Override
    public void hold() {
        Log.d("CallImpl", "hold");
        // Only the local flag changes here, and PhoneImpl does the rest; the call status is not
        // changed.
        onHold = true;
        phoneManager.holdCall(this);
    }

    @Override
    public void resume() {
        Log.d("CallImpl", "resume");
        onHold = false;
        phoneManager.resumeCall(this);
    }

    /**
     * Offer and answer requests pass the directions stored by setup, or the defaults, to the
     * PeerConnectionClient along with the caller's observer.
     */
    public void createAnswer(SdpObserver sdpObserver) {
        getPeerConnectionClient().createAnswer(audioDirection, videoDirection, sdpObserver);
    }

    public void createHoldAnswer(SdpObserver sdpObserver) {
        getPeerConnectionClient().createForcedHoldAnswer(audioDirection, videoDirection, sdpObserver);
    }

    public void createHoldOffer(SdpObserver sdpObserver) {
        getPeerConnectionClient().createHoldOffer(audioDirection, videoDirection, sdpObserver);
    }

    /**
     * Starts an offer with no observer, using the stored directions.
     */
    public void prepareMedia() {
        getPeerConnectionClient().createOffer(audioDirection, videoDirection);
    }

    public void createOffer(SdpObserver sdpObserver) {
        getPeerConnectionClient().createOffer(audioDirection, videoDirection, sdpObserver);
    }

    /**
     * The remote flags are stored before the check, so they change even when the request is
     * rejected. It returns false with no callback only when setup is complete, local video cannot
     * be sent and the remote side wants video; otherwise listeners get the previous flags and can
     * read the new ones from this call.
     */
    boolean updateRemoteMedia(boolean audioOn, boolean videoOn) {
        Log.d("CallImpl", "mediaChanged, audio(" + audioOn + "), video(" + videoOn + ")");
        final boolean hadAudio = remoteAudioOn, hadVideo = remoteVideoOn;
        this.remoteAudioOn = audioOn;
        this.remoteVideoOn = videoOn;
        // Reject remote video when local video cannot be sent
        if (setupComplete && !videoDirection.canSend() && videoOn) {
            return false;
        }
        
        for (CallListener listener : listeners) {
            listener.onMediaChangeRequested(this, hadAudio, hadVideo);
        }
        return true;
    }

    public boolean isDialling() {
        return callState == CallState.DIALLING;
    }

    public boolean isConnected() {
        return callState == CallState.CONNECTED;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
    }

    /**
     * Synchronized, so two threads cannot both see a status other than IN_CALL and both report
     * IN_CALL. In CONNECTED, IN_CALL needs an answered SDP and ICE connected. An answered SDP
     * without ICE gives MEDIA_PENDING, which is reported again on each call until ICE connects.
     * Once the status is IN_CALL, later calls change nothing.
     */
    public synchronized void updateStatus() {
        switch (callState) {
            case CONNECTED:
                Log.d("CallImpl", "updateStatusAndCallback. mConnectednessState: CONNECTED");
                boolean sdpAnswered = getSdpState() == SdpState.ANSWERED;
                boolean iceConnected = isIceConnected();
                boolean isInCall = getStatus() == CallStatus.IN_CALL;
                Log.d("CallImpl", String.format("updateStatusAndCallback: isSdpAnswered:%b isIceConnected:%b isInCall:%b", sdpAnswered, iceConnected, isInCall));
                if (sdpAnswered && iceConnected && !isInCall) {
                    onInCall();
                }
                else if (sdpAnswered && !iceConnected && !isInCall) {
                    setMediaPending();
                }
                break;

            case RINGING:
                Log.d("CallImpl", "updateStatusAndCallback. mConnectednessState: RINGING");
                // RINGING is reported once; a repeat call while already ringing changes nothing.
                if (getStatus() != CallStatus.RINGING) {
                    setStatus(CallStatus.RINGING);
                    Log.i("CallImpl", "Ringing: " + remoteAddress);
                }
                break;

            default:
                break;
        }
    }

    private void setMediaPending() {
        setStatus(CallStatus.MEDIA_PENDING);
        Log.i("CallImpl", "Pending: " + remoteAddress);
    }

    /**
     * Listeners are notified before the field changes, so getStatus inside onStatusChanged still
     * returns the previous status.
     */
    void setStatus(CallStatus status) {
        Log.d("CallImpl", "Call status changing from " + callStatus + " to " + status);
        for (CallListener listener : listeners) {
            listener.onStatusChanged(this, status);
        }
        callStatus = status;
    }

    /**
     * Passes a CallResult to listeners instead of the bare status and leaves the stored status as
     * it was, so getStatus keeps its earlier value.
     */
    void setStatusWithInfo(CallStatus status, CallResult statusInfo) {
        Log.d("CallImpl", "Call status changing from " + callStatus + " to " + status);
        Log.d("CallImpl", "Status Info: " + statusInfo);
        for (CallListener listener : listeners) {
            listener.onStatusChanged(this, statusInfo);
        }
    }
    
    /**
     * Sets ALERTING, then tells each of PhoneImpl's media listeners that a stream was added; a
     * null listener collection is skipped.
     */
    void notifyAlerting() {
        Log.d("CallImpl", "Alerting: " + remoteAddress);
        setStatus(CallStatus.ALERTING);

        if (phoneManager.mediaListeners != null) {
            for (MediaListener mediaListener : phoneManager.mediaListeners) {
                mediaListener.onStreamAdded(this);
            }
        }
    }
    
    /**
     * Compares the remote body text without regard to case to choose the specific CallStatus given
     * to the CallResult builder, while the status reported to listeners stays ERROR. A null or
     * unknown body gives plain ERROR; for example, "request terminated" gives REQUEST_TERMINATED.
     */
    public void fail(String remoteCode, String remoteMessage, String remoteBody) {

        CallResult.CallResultBuilder builder = new CallResult.CallResultBuilder();
        builder.setError(true).setMessage(remoteMessage).setReason(remoteBody);

        Log.e("CallImpl", remoteCode + " - " + remoteMessage + " - " + remoteBody);

        if (null == remoteBody) {
            setStatusWithInfo(CallStatus.ERROR, builder.build(CallStatus.ERROR));
        }
        else if (remoteBody.equalsIgnoreCase("No Media Brokers available")) {
            setStatusWithInfo(CallStatus.ERROR, builder.build(CallStatus.NO_MB_CAPACITY));
        }
        else if (remoteBody.equalsIgnoreCase("Request Terminated")) {
            setStatusWithInfo(CallStatus.ERROR, builder.build(CallStatus.REQUEST_TERMINATED));
        }
        else if (remoteBody.equalsIgnoreCase("Temporarily Unavailable")) {
            setStatusWithInfo(CallStatus.ERROR, builder.build(CallStatus.TEMPORARILY_UNAVAILABLE));
        }
        else {
            setStatusWithInfo(CallStatus.ERROR, builder.build(CallStatus.ERROR));
        }

    }


    void onMediaUnavailable() {
        Log.e("CallImpl", "Media unavailable");
        setStatus(CallStatus.MEDIA_UNAVAILABLE);
    }
    
    private void onInCall() {
        Log.d("CallImpl", "In-call: " + remoteAddress);
        setStatus(CallStatus.IN_CALL);
    }
    
    /**
     * Busy, unreachable and timeout reach listeners as onDialFailed with a message and a status,
     * and the stored status is not changed.
     */
    void onBusy() {
        Log.d("CallImpl", "Busy: " + remoteAddress);
        for (CallListener listener : listeners) {
            listener.onDialFailed(this, "The callee (" + remoteAddress + ") is busy", CallStatus.BUSY);
        }
    }
    
    void onUnreachable() {
        Log.d("CallImpl", "Unreachable: " + remoteAddress);
        for (CallListener listener : listeners) {
            listener.onDialFailed(this, "The callee (" + remoteAddress + ") is unreachable", CallStatus.NOT_FOUND);
        }
    }
    
    /**
     * Notify endpoint that the remote display name for the call has been created or updated
     */
    public void notifyRemoteDisplayNameChanged() {
        Log.d("CallImpl", "Remote display name updated: " + remoteDisplayName);
        for (CallListener listener : listeners) {
            listener.onRemoteDisplayNameChanged(this, remoteDisplayName);
        }
    }

    public void notifyRemoteHeld() {
        Log.d("CallImpl", "Remote held: " + remoteAddress);
        this.remoteHeld = true;
        for (CallListener listener : listeners) {
            listener.onRemoteHeld(this);
        }
    }
    
    public void notifyRemoteUnheld() {
        Log.d("CallImpl", "Remote unheld: " + remoteAddress);
        this.remoteHeld = false;
        for (CallListener listener : listeners) {
            listener.onRemoteUnheld(this);
        }
    }
    
    void onTimeout() {
        Log.d("CallImpl", "Timeout: " + remoteAddress);
        for (CallListener listener : listeners) {
            listener.onDialFailed(this, "The call (" + remoteAddress + ") timed out", CallStatus.TIMED_OUT);
        }
    }

    public void addListener(CallListener listener) {
        // Null is ignored; this matters because the ConcurrentHashMap behind the set rejects null
        // keys.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(CallListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getId() {
        return callId;
    }

    @Override
    public CallStatus getStatus() {
        return callStatus;
    }

    @Override
    public boolean canSendVideo() {
        return videoDirection.canSend();
    }

    MediaDirection getVideoDirection() {
        return videoDirection;
    }

    @Override
    public boolean isRemoteAudioOn() {
        return remoteAudioOn;
    }

    @Override
    public boolean isVideoEnabled() {
        return remoteVideoOn;
    }

    @Override
    public void attachVideoSurface(RendererView videoView) {
        peerConnectionClient.setRemoteVideoView(videoView);
    }

    /**
     * Queues each character as its own one-character string. Characters outside the DTMF set are
     * queued too and are skipped later by playDigit. An empty code queues nothing but still
     * reaches the timer check.
     */
    @Override
    public void sendDtmf(String code, boolean localPlayback) {

        if (code == null) {
            Log.e("CallImpl", "The DTMF code is null");
            return;
        }
        if (code.isEmpty()) {
            Log.i("CallImpl", "No DTMF code specified");
        }

        int codeLength = code.length();
        for (int codePos = 0; codePos < codeLength; codePos++) {
            try {
                CallImpl.dtmfQueue.add(code.substring(codePos, codePos + 1));
            } catch (IllegalStateException ise) {
                Log.w("CallImpl", "The DTMF queue is full, we can't add any more codes to the queue, so"
                        + "wait for it to empty a bit.");
                // We can't add any more codes to the queue
                return;
            }
        }

        // Only one DTMF timer exists at a time across all calls; while one is running, its task
        // picks up these digits and the localPlayback passed here is not used.
        synchronized (CallImpl.class) {
            if (CallImpl.dtmfTimer == null) {
                Log.v("CallImpl", "Schedule a new TimerTask to play the DTMF tone(s)");
                CallImpl.dtmfTimer = new Timer("DTMF timer");
                CallImpl.dtmfTimer.schedule(new DtmfTask(localPlayback), 0);
            }
        }
    }
    
    void onRemoteMediaStream(MediaStream remoteStream) {
        for (CallListener listener : listeners) {
            listener.onRemoteMediaStream(this);
        }
    }
    
    public boolean isOnHold() {
        return onHold;
    }
    
    boolean isEnded() {
        return ended;
    }

    public PeerConnectionClient getPeerConnectionClient() {
        return peerConnectionClient;
    }

    /**
     * Listeners hear only changes: with scores of 80, 80 and 75 they are told 80 and then 75.
     */
    @Override
    public void onStatisticsAvailable(StatsReport[] audioStats, StatsReport[] videoStats) {
        Log.i("CallImpl", "onCallStatisticsData " + audioStats + " - " + videoStats);
        if (qualityCalculator == null) {
            qualityCalculator = new CallQualityCalculator(audioDirection, videoDirection);
        }
        int callQuality = qualityCalculator.calculate(audioStats, videoStats);
        if (callQuality != this.callQuality) {
            this.callQuality = callQuality;
            for (CallListener listener : listeners) {
                listener.onInboundQualityChanged(this, callQuality);
            }
        }
        else {
            Log.i("CallImpl", "onCallStatisticsData call quality un-changed " + this.callQuality);
        }
    }

    @Override
    public void removeListenerAny(Object obj) {
        // An argument that is not a CallListener makes the cast throw ClassCastException.
        removeListener((CallListener)obj);
    }
}
