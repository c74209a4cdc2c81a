package com.jaltatia.clientplatform.api;

/**
 * SessionListener2 extends SessionListener, so which register or unregister overload runs depends
 * on the declared type of the argument, not on the object.
 */
public interface Session extends BaseSession
{
    /**
     * Registers a session listener
     * 
     * @param listener
     */
    void registerListener(SessionListener listener);

    /**
     * Removes a session listener
     * 
     * @param listener
     */
    void unregisterListener(SessionListener listener);

    /**
     * Registers a session listener2
     * 
     * @param listener
     */
    void registerListener(SessionListener2 listener);

    /**
     * Removes a session listener2
     * 
     * @param listener
     */
    void unregisterListener(SessionListener2 listener);

    /**
     * Enables video session for session setup
     * 
     * @param isEnabled
     */
    void enableVideo(boolean isEnabled);

    /**
     * Gets video enabled status for the session
     * 
     * @return Boolean video flag
     */
    boolean isVideoEnabled();

    /**
     * Mutes or un-mutes the video session
     * 
     * @param isMuted
     */
    void muteVideo(boolean isMuted);

    /**
     * Returns the state of the Session Video Mute
     * 
     * @return true if currently video is muted, else returns false
     */
    boolean isVideoMuted();

}
