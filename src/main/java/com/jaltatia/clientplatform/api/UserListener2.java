package com.jaltatia.clientplatform.api;

/**
 * onNetworkError is followed by automatic retries, while onCriticalError is not retried. After
 * onConnReestablished, sessions from before the loss must be created again.
 */
public interface UserListener2 extends UserListener
{
    /**
     * Connection has been lost.
     * 
     * @param user
     */
    void onConnLost(User user);

    /**
     * Trying to reconnect after reporting 'connection lost' to application.
     * 
     * @param user
     */
    void onConnRetry(User user);

    /**
     * Connection has been re-established -- which implicitly means that all previous sessions have been lost and need
     * to be re-created
     * 
     * @param user
     */
    void onConnReestablished(User user);

    /**
     * Last connect fail is due to network error, and it keeps on retrying automatically.
     * 
     * @param user
     */
    void onNetworkError(User user);

    /**
     * Last connect fail is due to critical error such as parameter error or client face to an uncompatible server
     * error.
     * 
     * @param user
     */
    void onCriticalError(User user);

}
