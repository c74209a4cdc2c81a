package com.jaltatia.clientplatform.impl;

import com.jaltatia.clientplatform.api.AudioOnlySession;
import com.jaltatia.clientplatform.api.AudioOnlyUser;
import com.jaltatia.clientplatform.api.AudioOnlyUserListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The single user of the audio-only platform. It forwards each connection event from the base
 * class to every registered AudioOnlyUserListener.
 */
public class AudioOnlyUserImpl extends BaseUserImpl implements AudioOnlyUser
{
    // parent
    private AudioOnlyClientPlatformImpl cp;

    @Override
    public void registerListener(AudioOnlyUserListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(AudioOnlyUserListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Duplicate registrations collapse. The set is copy-on-write, so a listener may register or
     * unregister during a callback, as in AudioOnlySessionImpl.
     */
    private Set<AudioOnlyUserListener> listeners = new CopyOnWriteArraySet<AudioOnlyUserListener>();

    public AudioOnlyUserImpl(AudioOnlyClientPlatformImpl clientPlatform)
    {
        super(clientPlatform);

        // Kept as the concrete type so createSession can reach the AudioOnlyDevice.
        this.cp = clientPlatform;
    }

    @Override
    public AudioOnlySession createSession()
    {
        // Only null is rejected here. An empty token still fails in cp.getDevice() below with "Set
        // token on user first".
        if (getSessionAuthorizationToken() == null)
        {
            throw new IllegalStateException("Token not set on user");
        }
        // Refuses until the service reports available, so no session can be made while a
        // connection is still in progress.
        if (!isServiceAvailable())
        {
            throw new IllegalStateException("User has not yet been connected");
        }
        // cp.getDevice() creates the device on first use and otherwise restarts an ended device
        // session, so the new session gets a live phone.
        return new AudioOnlySessionImpl(this, cp.getDevice());
    }

    @Override
    void onConnectionInProgress()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onConnectionInProgress(this);
        }
    }

    @Override
    void onServiceUnavailable()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onServiceUnavailable(this);
        }

    }

    /**
     * Network errors are reported via this listener, and require no action from the application other then ensure there
     * is a network connection.
     */
    @Override
    void onNetworkError()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onNetworkError(this);
        }
    }

    @Override
    void onServiceAvailable()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onServiceAvailable(this);
        }
    }

    @Override
    void onConnReestablished()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onConnReestablished(this);
        }
    }

    @Override
    void onConnLost()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onConnLost(this);
        }
    }

    @Override
    void onConnRetry()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onConnRetry(this);
        }
    }

    /** Critical errors are reported via this listener, and there is no expectation they should be retried. */
    @Override
    void onCriticalError()
    {
        for (AudioOnlyUserListener listener : listeners)
        {
            listener.onCriticalError(this);
        }
    }

}
