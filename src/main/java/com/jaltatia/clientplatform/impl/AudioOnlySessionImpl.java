package com.jaltatia.clientplatform.impl;

import com.jaltatia.clientplatform.api.AudioOnlyDevice;
import com.jaltatia.clientplatform.api.AudioOnlySession;
import com.jaltatia.clientplatform.api.AudioOnlySessionListener;
import com.jaltatia.clientplatform.api.SessionError;
import com.jaltatia.vivaldi.internal.Call;
import com.jaltatia.vivaldi.internal.MediaCreationException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Forwards each base-class event to every registered AudioOnlySessionListener, and makes all video
 * hooks no-ops.
 */
public class AudioOnlySessionImpl extends BaseSessionImpl implements AudioOnlySession
{
    // Set of session listeners
    private Set<AudioOnlySessionListener> listeners = new CopyOnWriteArraySet<AudioOnlySessionListener>();

    public AudioOnlySessionImpl(AudioOnlyUserImpl user, AudioOnlyDevice device)
    {
        super(user);
    }

    /**
     * Registers a session listener
     * 
     * @param listener
     */
    @Override
    public void registerListener(AudioOnlySessionListener listener)
    {
        // The set collapses duplicate registrations, so each listener gets an event once.
        // Removing an unregistered listener does nothing.
        listeners.add(listener);
    }

    /**
     * Removes a session listener
     * 
     * @param listener
     */
    @Override
    public void unregisterListener(AudioOnlySessionListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * The audio mute status has changed in the session.
     * 
     * @param isMuted
     */
    @Override
    void onSessionAudioMuteStatusChanged(boolean isMuted)
    {
        // The set is copy-on-write, so a listener may register or unregister during a callback,
        // here and in every loop below.
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionAudioMuteStatusChanged(this, isMuted);
        }
    }

    /**
     * The media error callback
     */
    @Override
    void onGetMediaError()
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onGetMediaError(this);
        }
    }

    /**
     * The session has failed to start.
     * 
     * @param error
     *            the reason the session failed
     */
    @Override
    void onSessionFailed(SessionError error)
    {
        // Carries only the SessionError. Dial and call errors with SIP text arrive through
        // onDialError and onCallError.
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionFailed(this, error);
        }
    }

    @Override
    void onDialError(SessionError error, String description, String extensions)
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onDialError(this, error, description, extensions);

        }
    }

    @Override
    void onCallError(SessionError error, String description, String extensions)
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onCallError(this, error, description, extensions);
        }
    }

    /**
     * Not forwarded, because AudioOnlySessionListener has no video-removal callback.
     */
    @Override
    void onSessionVideoRemovedRemotely()
    {
        // N/A for audio only
    }

    @Override
    void onSessionEnded()
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionEnded(this);
        }
    }

    @Override
    void onSessionEstablished()
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionEstablished(this);
        }
    }

    @Override
    void onSessionRemoteAlerting(boolean hasEarlyMedia)
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionRemoteAlerting(this, hasEarlyMedia);
        }
    }

    @Override
    void onCapacityReached()
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onCapacityReached(this);
        }
    }

    @Override
    void onSessionRemoteAddressChanged(String newRemoteAddress, String newRemoteDisplayName)
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionRemoteAddressChanged(this, newRemoteAddress, newRemoteDisplayName);
        }
    }

    @Override
    void onSessionRemoteDisplayNameChanged(String newRemoteDisplayName)
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionRemoteDisplayNameChanged(this, newRemoteDisplayName);
        }
    }

    @Override
    void onQualityChanged(int quality)
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onQualityChanged(this, quality);
        }
    }

    @Override
    void onSessionRedirected()
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionRedirected(this);
        }
    }

    @Override
    void onSessionQueued()
    {
        for (AudioOnlySessionListener listener : listeners)
        {
            listener.onSessionQueued(this);
        }
    }

    @Override
    void preCallHandleVideo()
    {
        // no video for audio only

    }

    @Override
    Call makeCall(String remoteAddress) throws MediaCreationException
    {
        return getPhone().createStream(remoteAddress, true, false, this);
    }

    /**
     * A media creation failure is never retried for audio-only, which matches retryCall returning
     * null.
     */
    @Override
    boolean ableToRetryCall(MediaCreationException mce)
    {
        // nothing to do for audio only - no video
        return false;
    }

    @Override
    void postCallHandleVideo()
    {
        // no video for audio only

    }

    /**
     * Returns null, consistent with ableToRetryCall never allowing a retry.
     */
    @Override
    Call retryCall(String remoteAddress)
    {
        // no video -> no retry
        return null;
    }

    @Override
    void inCallHandleVideo()
    {
        // no video for audio only

    }

}
