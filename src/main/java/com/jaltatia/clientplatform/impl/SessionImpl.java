/*
 * Connects the media layer's call events to the public session API and holds the video state of
 * one session. Callbacks that arrive from the base class are passed to one of two copy-on-write
 * listener sets, chosen by whether the event belongs to SessionListener or only to
 * SessionListener2. Three flags (video requested, video muted, and whether the current call can
 * carry video) are read by enableVideo and by the pre-, in- and post-call hooks. Together they set
 * the phone's outgoing video, attach or detach the remote surface, and show or hide the device's
 * video views on the main thread. When call creation fails because the camera is unavailable and
 * video is off, the call is retried as an audio-only stream, which clears the video-capable flag.
 */
package com.jaltatia.clientplatform.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.jaltatia.clientplatform.api.Device;
import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.SessionError;
import com.jaltatia.clientplatform.api.SessionListener;
import com.jaltatia.clientplatform.api.SessionListener2;
import com.jaltatia.clientplatform.api.VideoSurface;
import com.jaltatia.vivaldi.internal.Call;
import com.jaltatia.vivaldi.internal.MediaError;
import com.jaltatia.vivaldi.internal.MediaCreationException;
import com.jaltatia.vivaldi.internal.MediaSession;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@linkplain Session} implementation
 *
 */
public class SessionImpl extends BaseSessionImpl implements Session
{
    private static String TAG = SessionImpl.class.getSimpleName();

    /**
     * Receives every SessionListener event. A SessionListener2 registered through its own overload
     * is also put here, so it gets both kinds of event.
     */
    private Set<SessionListener> listeners = new CopyOnWriteArraySet<SessionListener>();
    /**
     * Holds only SessionListener2 instances and receives the events that exist only on that
     * interface. Java picks the overload from the static type, so a SessionListener2 passed as a
     * SessionListener lands only in the other set.
     */
    private Set<SessionListener2> extendedListeners = new CopyOnWriteArraySet<SessionListener2>();
    private DeviceImpl device;
    private boolean enableVideo = true;
    private boolean muteVideo = false;
    private boolean videoCapable = true;  // assume capable until the call is retried as audio only

    public SessionImpl(UserImpl user, Device controllingDevice)
    {
        super(user);
        // The device must be a DeviceImpl, or this cast throws ClassCastException. It must also be
        // non-null, because enableVideo reads its video views on every path that gets past the
        // capability check.
        this.device = (DeviceImpl) controllingDevice;
    }

    /**
     * See {@link Session#registerListener(SessionListener)}
     */
    @Override
    public void registerListener(SessionListener listener)
    {
        listeners.add(listener);
    }


    /**
     * See {@link Session#unregisterListener(SessionListener)}
     */
    @Override
    public void unregisterListener(SessionListener listener)
    {
        listeners.remove(listener);
    }


    /**
     * See {@link Session#registerListener(SessionListener2)}
     */
    @Override
    public void registerListener(SessionListener2 listener2)
    {
        // The listener is added to both sets so that it hears the base events and the extended
        // ones. The matching unregister removes it from both.
        listeners.add(listener2);
        extendedListeners.add(listener2);
    }

    /**
     * See {@link Session#unregisterListener(SessionListener2)}
     */
    @Override
    public void unregisterListener(SessionListener2 listener2)
    {
        listeners.remove(listener2);
        extendedListeners.remove(listener2);
    }

    /**
     * See {@link Session#enableVideo(boolean)}
     */
    @Override
    public void enableVideo(boolean enable)
    {
        // The flag is stored before the capability check. It therefore records the request even
        // when the early return below skips every media change.
        this.enableVideo = enable;  // set flag so subsequent attach/detach calls know what's expected of them

        // After an audio-only retry, extendedListeners get a media error instead of video being turned
        // on.
        if (enable && !videoCapable)
        {
            Log.i(TAG, "Cannot enable video as call was set up without video capabilities");
            onGetMediaError();
            return;
        }

        MediaSession phone = getPhone();  // there may not be a phone yet, so ...
        if (phone != null)
        {
            // Outgoing video is sent only when it is enabled and not muted. For example,
            // enable=true with muteVideo=true passes false, but the remote surface is still
            // attached below.
            phone.setVideoEnabled(enable && !muteVideo);
        }

        Call call = getCall();
        if (call != null)
        {
            if (enable)
            {
                // attach the remote video surface
                call.attachVideoSurface(Conversions.videoSurface(device.getRemoteVideoView()));
            }
            else
            {
                // detach the video surface
                call.attachVideoSurface(null);
            }
        }
        // The local and remote views follow the requested flag, not the mute state. A muted but
        // enabled session keeps both views visible.
        setVideoViewEnabled(device.getRemoteVideoView(), enable);
        setVideoViewEnabled(device.getLocalVideoView(), enable);
    }

    private void setVideoViewEnabled(final VideoSurface view, final boolean enable)
    {
        // The work is posted to the main looper because Android views may only be changed on the
        // UI thread, and enableVideo can be reached from call callbacks. The null check runs
        // inside the posted task, so a missing view is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    for(int index = 0; index < view.getChildCount(); index++) {
                        View child = view.getChildAt(index);
                        // INVISIBLE hides each child but keeps its layout space, unlike GONE.
                        child.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * See {@link Session#isVideoEnabled()}
     */
    @Override
    public boolean isVideoEnabled()
    {
        return enableVideo;
    }

    @Override
    public void muteVideo(boolean mute)
    {
        this.muteVideo = mute;
        // The mute flag is kept even when there is no phone yet. inCallHandleVideo applies it
        // later, but listeners are told only when a phone existed at this point.
        MediaSession phone = getPhone();
        if (phone != null)
        {
            phone.setVideoEnabled(enableVideo && !mute);
            onSessionVideoMuteStatusChanged(this.muteVideo);
        }
    }

    @Override
    public boolean isVideoMuted()
    {
        return this.muteVideo;
    }

    @Override
    boolean ableToRetryCall(MediaCreationException creationException)
    {
        // A retry is offered for just one case: camera creation failed and the user has not asked
        // for video.
        return cameraUnavailableAndAudioOnlyCallSelected(creationException);
    }

    @Override
    Call retryCall(String address) throws MediaCreationException
    {
        return retryAudioOnlyCall(address);
    }

    @Override
    void onSessionAudioMuteStatusChanged(boolean mute) {
        // A listener registered twice is called once. The sets are copy-on-write, so a callback
        // may register or unregister listeners.
        for (SessionListener l : listeners) {
            l.onSessionAudioMuteStatusChanged(this, mute);
        }
    }

    @Override
    void onGetMediaError()
    {
        // Media errors go only to extended listeners. Plain SessionListener instances never see
        // them.
        for (SessionListener2 listener: extendedListeners)
        {
            listener.onGetMediaError(SessionImpl.this);
        }
    }

    @Override
    void onSessionFailed(SessionError error)
    {
        for (SessionListener listener: listeners)
        {
            listener.onSessionFailed(SessionImpl.this, error);
        }
    }

    @Override
    void onDialError(SessionError error, String errmsg, String reason)
    {
        for (SessionListener2 listener: extendedListeners)
        {
            listener.onDialError(SessionImpl.this, error, errmsg, reason);
        }

    }

    @Override
    void onCallError(SessionError error, String errMsg, String extraInformation)
    {
        for (SessionListener2 listener : extendedListeners)
        {
            listener.onCallError(SessionImpl.this, error, errMsg, extraInformation);
        }
    }

    @Override
    void onSessionVideoRemovedRemotely()
    {
        for (SessionListener listener: listeners)
        {
            listener.onSessionVideoRemovedRemotely(SessionImpl.this);
        }
    }

    /**
     * Called only from muteVideo, after the phone's video state has changed.
     */
    private void onSessionVideoMuteStatusChanged(boolean muted) {
        for (SessionListener listener: listeners)
        {
            listener.onSessionVideoMuteStatusChanged(SessionImpl.this, muted);
        }
    }

    @Override
    void onSessionEnded()
    {
        for (SessionListener listener: listeners)
        {
            listener.onSessionEnded(SessionImpl.this);
        }
    }

    @Override
    void onSessionEstablished()
    {
        for (SessionListener listener: listeners)
        {
            listener.onSessionEstablished(SessionImpl.this);
        }
    }

    @Override
    void onSessionRemoteAlerting(boolean earlyMedia)
    {

        for (SessionListener listener: listeners)
        {
            listener.onSessionRemoteAlerting(SessionImpl.this, earlyMedia);
        }
    }

    @Override
    void onCapacityReached() {
        for (SessionListener2 listener: extendedListeners)
        {
            listener.onCapacityReached(SessionImpl.this);
        }
    }

    @Override
    void onSessionRemoteAddressChanged(String newAddress, String newDisplayName)
    {
        for (SessionListener listener: listeners)
        {
            listener.onSessionRemoteAddressChanged(SessionImpl.this, newAddress, newDisplayName);
        }
    }

    @Override
    void onSessionRemoteDisplayNameChanged(String remoteDisplayName)
    {
        for (SessionListener2 listener: extendedListeners)
        {
            listener.onSessionRemoteDisplayNameChanged(SessionImpl.this, remoteDisplayName);
        }

    }

    @Override
    void onQualityChanged(int quality)
    {
        for (SessionListener2 listener: extendedListeners)
        {
           listener.onQualityChanged(SessionImpl.this, quality);
        }
    }

    @Override
    void onSessionRedirected()
    {
        for (SessionListener listener: listeners)
        {
           listener.onSessionRedirected(SessionImpl.this);
        }
    }

    @Override
    void onSessionQueued()
    {
        for (SessionListener listener: listeners)
        {
            listener.onSessionQueued(SessionImpl.this);
        }
    }

    @Override
    void preCallHandleVideo() {
        // This resets the flag for each new call, so an audio-only retry on an earlier call does
        // not block video here. Unlike enableVideo, there is no null check, so a phone must
        // already exist.
        videoCapable = true;
        getPhone().setVideoEnabled(enableVideo && !muteVideo);
    }

    @Override
    Call makeCall(String address) throws MediaCreationException {
        // This asks for a stream with the third argument true. The audio-only retry differs only
        // in passing false there.
        return getPhone().createStream(address, true, true, this);
    }

    @Override
    void postCallHandleVideo() {
        Log.i(TAG, "Setting video view on call: " + device.getRemoteVideoView());
        // The current flag is re-applied through enableVideo to attach the remote surface to the
        // new call and set view visibility. If the call is not video-capable and the flag is true,
        // this takes the media-error path instead.
        enableVideo(enableVideo);
    }

    @Override
    void inCallHandleVideo() {
        // Audio-only calls skip re-enabling video, which would otherwise report a media error to
        // extended listeners.
        if (videoCapable)
        {
            enableVideo(enableVideo);
        }
        if (muteVideo)
        {
            // This runs whether or not the call is video-capable, so a muted session always ends
            // with phone video off. It needs a non-null phone.
            getPhone().setVideoEnabled(false);
        }
    }

    private Call retryAudioOnlyCall(String address) throws MediaCreationException
    {
        Log.i(TAG, "Retrying call as audio only");
        MediaSession phone = getPhone();
        // Audio is sent only when it is enabled and not muted. Both values come from the base
        // class.
        phone.setAudioEnabled(isAudioEnabled() && !isAudioMuted());
        // After ableToRetryCall returned true, enableVideo is false, so this passes false whatever
        // the mute state.
        phone.setVideoEnabled(enableVideo && !muteVideo);
        // This is cleared before the stream is created, so it stays false even if createStream
        // throws. After this, enableVideo(true) reports a media error until preCallHandleVideo
        // runs.
        videoCapable = false;
        return phone.createStream(address, true, false, this);
    }

    private boolean cameraUnavailableAndAudioOnlyCallSelected(MediaCreationException creationException)
    {
        // Both conditions must hold. For example, with CAMERA_UNAVAILABLE and enableVideo=true the
        // result is false and no retry happens.
        return (creationException.getCreationError() == MediaError.CAMERA_UNAVAILABLE && !enableVideo);
    }
}
