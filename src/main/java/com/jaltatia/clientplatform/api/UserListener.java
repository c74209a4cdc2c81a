package com.jaltatia.clientplatform.api;

/**
 * Connection loss, retry and error events are not part of this interface; they come through
 * UserListener2.
 */
public interface UserListener
{
    /**
     * The service is available
     * 
     * @param user
     */
    void onServiceAvailable(User user);

    /**
     * The service has become unavailable for any reason.
     * 
     * @param user
     */
    void onServiceUnavailable(User user);

    /**
     * The connection to the services is in progress.
     * 
     * @param user
     */
    void onConnectionInProgress(User user);
}
