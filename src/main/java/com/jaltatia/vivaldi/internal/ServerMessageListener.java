/*
 * Callbacks through which a transport reports connecting, incoming messages, failure and reconnect
 * progress to its owner.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

public interface ServerMessageListener {
    void onConnected();

    void onMessage(JSONObject serverMessage);

    void onConnectionFailed();

    void onReconnectAttempt(final int count, final long nextDelay);

    void onReconnected();
}
