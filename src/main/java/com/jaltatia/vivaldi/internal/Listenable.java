/*
 * A generic contract for registering and unregistering listeners of one type.
 */
package com.jaltatia.vivaldi.internal;

public interface Listenable<ListenerType> {
    public void addListener(ListenerType listener);

    public void removeListener(ListenerType listener);
}
