/*
 * Receives the connection failure and reconnect events that ServerMessageManager passes on.
 */
package com.jaltatia.vivaldi.internal;

public interface TransportFailureHandler {
    void onReconnectAttempt(final int count, final long nextDelay);
    void onReconnected();
    void onConnectionFailed();
}
