package com.jaltatia.clientplatform.api;

/**
 * createSession ends any existing session, so one user has only one live session at a time. The
 * Listener2 overloads follow the same declared-type rule as on Session.
 */
public interface User extends BaseUser
{
    /**
     * Create a session, which provides video and voice. Each session creation will implicitly destroy the existing
     * session.
     * 
     * @return the session
     */
    Session createSession();

    /**
     * Registers a User listener
     * 
     * @param listener
     */
    void registerListener(UserListener listener);

    /**
     * Removes a User listener
     * 
     * @param listener
     */
    void unregisterListener(UserListener listener);

    /**
     * Registers a User listener2
     * 
     * @param listener
     */
    void registerListener(UserListener2 listener);

    /**
     * Removes a User listener2
     * 
     * @param listener
     */
    void unregisterListener(UserListener2 listener);
}
