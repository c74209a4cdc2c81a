/*
 * Keeps a user's listeners and fans the connection-state callbacks it overrides from BaseUserImpl
 * out to them, and creates sessions once the user is ready. Plain UserListeners get only the
 * in-progress, available and unavailable events. Listeners registered through the UserListener2
 * overload also get the network error, lost, retry, reestablished and critical error events.
 * createSession needs a session token and an available service before it builds a session from
 * this user and the platform's device.
 */
package com.jaltatia.clientplatform.impl;

import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.clientplatform.api.UserListener;
import com.jaltatia.clientplatform.api.UserListener2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Internal implementation.
 */
public class UserImpl extends BaseUserImpl implements User {
    /**
     * A UserListener2 registered through its own overload goes into both sets, so it gets the base
     * callbacks as well as the network ones. extendedListeners only carries the extra events.
     */
    private Set<UserListener> listeners = new CopyOnWriteArraySet<UserListener>();
    private Set<UserListener2> extendedListeners = new CopyOnWriteArraySet<UserListener2>();
    private ClientPlatformImpl cp;

    public UserImpl(final ClientPlatformImpl clientPlatformImpl) {
        super(clientPlatformImpl);
        // Kept so createSession can ask the platform for its device.
        cp = clientPlatformImpl;
    }

    @Override
    public void registerListener(final UserListener listener) {
        listeners.add(listener);
    }

    /**
     * Java picks the overload by the argument's static type, so a UserListener2 passed through a
     * UserListener-typed reference is removed only from listeners and still gets the extended
     * events.
     */
    @Override
    public void unregisterListener(final UserListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void registerListener(final UserListener2 listener) {
        listeners.add(listener);
        extendedListeners.add(listener);
    }

    @Override
    public void unregisterListener(final UserListener2 listener) {
        listeners.remove(listener);
        extendedListeners.remove(listener);
    }

    @Override
    public Session createSession() {
        // The token is checked before availability, so a user with neither gets the token error;
        // each successful call returns a new SessionImpl.
        if (getSessionAuthorizationToken() == null) {
            throw new IllegalStateException("Token not set on user");
        }
        if (!isServiceAvailable()) {
            throw new IllegalStateException("User has not yet been connected");
        }
        return new SessionImpl(this, cp.getDevice());
    }

    @Override
    void onConnectionInProgress() {
        // The sets are copy-on-write, so a listener may register or unregister from inside a
        // callback; each loop goes on over the listeners it started with.
        for (UserListener listener : listeners) {
            listener.onConnectionInProgress(this);
        }
    }

    @Override
    void onServiceUnavailable() {
        for (UserListener listener : listeners) {
            listener.onServiceUnavailable(this);
        }
    }

    @Override
    void onNetworkError() {
        // Sent only to listeners registered through the UserListener2 overload, as are the other
        // network events below.
        for (UserListener2 listener : extendedListeners) {
            listener.onNetworkError(this);
        }
    }

    @Override
    void onServiceAvailable() {
        for (UserListener listener : listeners) {
            listener.onServiceAvailable(this);
        }
    }

    @Override
    void onConnReestablished() {
        for (UserListener2 listener : extendedListeners) {
            listener.onConnReestablished(this);
        }
    }

    @Override
    void onConnLost() {
        for (UserListener2 listener : extendedListeners) {
            listener.onConnLost(this);
        }
    }

    @Override
    void onConnRetry() {
        for (UserListener2 listener : extendedListeners) {
            listener.onConnRetry(this);
        }
    }

    @Override
    void onCriticalError() {
        for (UserListener2 listener : extendedListeners) {
            listener.onCriticalError(this);
        }
    }
}
