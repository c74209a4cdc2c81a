package com.jaltatia.clientplatform.api;

/**
 * Audio-only form of UserListener and UserListener2 combined, receiving AudioOnlyUser.
 * AudioOnlyUserImpl calls every registered listener for each event. After onConnReestablished,
 * earlier sessions are gone and createSession must be called again.
 */
public interface AudioOnlyUserListener
{
    /**
     * The service is available
     * 
     * @param user
     */
    void onServiceAvailable(AudioOnlyUser user);

    /**
     * The service has become unavailable for any reason.
     * 
     * @param user
     */
    void onServiceUnavailable(AudioOnlyUser user);

    /**
     * The connection to the services is in progress.
     * 
     * @param user
     */
    void onConnectionInProgress(AudioOnlyUser user);

    /**
     * Connection has been lost.
     * 
     * @param user
     */
    void onConnLost(AudioOnlyUser user);

    /**
     * Trying to reconnect after reporting 'connection lost' to application.
     * 
     * @param user
     */
    void onConnRetry(AudioOnlyUser user);

    /**
     * Connection has been re-established -- which implicitly means that all previous sessions have been lost and need
     * to be re-created
     * 
     * @param user
     */
    void onConnReestablished(AudioOnlyUser user);

    /**
     * Last connect fail is due to network error, and it keeps on retrying automatically.
     * 
     * @param user
     */
    void onNetworkError(AudioOnlyUser user);

    /**
     * Last connect fail is due to critical error such as parameter error or client face to an uncompatible server
     * error.
     * 
     * @param user
     */
    void onCriticalError(AudioOnlyUser user);

}
