package com.jaltatia.vivaldi.internal;

/**
 * Only registration is declared; this interface has no matching removal method.
 */
public interface Listenable<ListenerType> {
    public void addListener(ListenerType listener);
}
