package com.jaltatia.vivaldi.internal;

/**
 * Registered through VivaldiClient.addListener, since VivaldiClient is Listenable of this type.
 */
public interface SessionListener3 {

    // Session has started
    void onSessionStarted();

    // Session not started
    void onSessionNotStarted();

    // Connection was lost
    void onConnectionLost();

    // Attempting to reconnect
    void onConnectionRetry(int attemptCount, long delayUntilNextAttempt);

    // Reconnect was successful
    void onConnectionReestablished();

    // Failure is a system error
    void onSystemFailure();
    
    void onGenericError(String errorType, String reason);
}
