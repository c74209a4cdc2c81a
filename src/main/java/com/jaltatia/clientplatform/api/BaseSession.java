package com.jaltatia.clientplatform.api;

/**
 * Calls shared by full and audio-only sessions. A session comes from createSession on a user.
 * AudioOnlyUserImpl throws IllegalStateException there until a token is set and the service is
 * available. start() returns before setup finishes, and the result is reported only through
 * listener callbacks such as onSessionEstablished or onSessionFailed.
 */
public interface BaseSession
{
    /**
     * Sets the context ID for this session
     * 
     * @param contextId
     */
    void setContextId(String contextId);

    /**
     * Gets the context ID for this session
     * 
     * @return contextID set on the application server
     */
    String getContextId();

    /**
     * Sets the remote address for the session
     * 
     * @param remoteAddress
     */
    void setRemoteAddress(String remoteAddress);

    /**
     * Gets the remote address for the session
     * 
     * @return the remote address for the session
     */
    String getRemoteAddress();

    /**
     * Mutes or un-mutes the audio session
     * 
     * @param isMuted
     */
    void muteAudio(boolean isMuted);

    /**
     * Returns the state of the audio mute status
     * 
     * @return true if currently audio muted, else false
     */
    boolean isAudioMuted();

    /**
     * Sends a DTMF event out of band in a session
     * 
     * @param digit
     */
    void sendDTMF(DTMFType digit);

    /**
     * Starts the async session setup
     */
    void start();

    /**
     * Terminates the session
     */
    void end();

    /**
     * Gets the remote party's display name for the session
     * 
     * @return remoteDisplayName
     */
    String getRemoteDisplayName();

    /**
     * Gets the state of the session
     * 
     * @return the state of the session
     */
    SessionState getState();

    /**
     * Return status of session
     * 
     * @return true if the session service is available
     */
    boolean isServiceAvailable();

    /**
     * Returns the time that has elapsed since the call started
     * 
     * @return the time that has elapsed since the call start in millisecond
     */
    long getCallTimeElapsed();

    /**
     * Put call on hold
     */
    void hold();

    /**
     * resume call
     */
    void resume();

    /**
     * Sends a DTMF event
     * 
     * @param digit
     * @param outOfBand
     */
    void sendDTMF(DTMFType digit, boolean outOfBand);
}
