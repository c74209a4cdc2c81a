/*
 * Holds a set of listeners for Listenable implementations, ignoring null and duplicate
 * registrations.
 */
package com.jaltatia.vivaldi.internal;

import java.util.Collection;
import java.util.HashSet;

public abstract class ListenerSupport<ListenerType> implements Listenable<ListenerType> {

    private final Collection<ListenerType> listeners = new HashSet<ListenerType>();

    @Override
    public void addListener(final ListenerType listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    @Override
    public void removeListener(final ListenerType listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    /**
     * Returns the backing HashSet itself, so callers see later changes and must not add or remove
     * listeners while iterating it.
     */
    public Collection<ListenerType> getListeners() {
        return listeners;
    }
}
