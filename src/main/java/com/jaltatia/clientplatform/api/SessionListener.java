package com.jaltatia.clientplatform.api;

/**
 * Base callback set for full sessions. Call and dial error details, quality changes, media errors,
 * capacity limits and display-name-only changes are not part of it. Those arrive through
 * SessionListener2, which extends this interface, so a SessionListener2 also receives every
 * callback here. onSessionRemoteAddressChanged carries the new address and display name together.
 * A change of display name alone is reported separately through onSessionRemoteDisplayNameChanged.
 */
public interface SessionListener
{

    /**
     * We have been alerted to the remote party's phone being rung.
     * 
     * @param session
     * @param hasEarlyMedia
     *            set whether the session causing early media <code>true</code>, or not <code>false</code>
     */

    void onSessionRemoteAlerting(Session session, boolean hasEarlyMedia);

    /**
     * We have been redirected.
     * 
     * @param session
     */

    void onSessionRedirected(Session session);

    /**
     * The call has been queued, on the PBX
     * 
     * @param session
     */

    void onSessionQueued(Session session);

    /**
     * The session has been established with the remote party.
     * 
     * @param session
     */

    void onSessionEstablished(Session session);

    /**
     * The remote party's device information has been changed.
     * 
     * @param session
     * @param newAddress
     * @param newDisplayName
     */

    void onSessionRemoteAddressChanged(Session session, String newAddress, String newDisplayName);

    /**
     * The session has been ended.
     * 
     * @param session
     */

    void onSessionEnded(Session session);

    /**
     * The session has failed to start.
     * 
     * @param session
     * @param error
     *            the reason the session failed
     */

    void onSessionFailed(Session session, SessionError error);

    /**
     * The audio mute status has changed in the session.
     * 
     * @param session
     * @param isMuted
     */

    void onSessionAudioMuteStatusChanged(Session session, boolean isMuted);

    /**
     * Audio mute failed ; includes the reason of the failure
     * 
     * @param session
     * @param isMuted
     * @param ex
     *            exception
     */

    void onSessionAudioMuteFailed(Session session, boolean isMuted, SessionException ex);

    /**
     * The video mute status has changed in the session.
     * 
     * @param session
     * @param isMuted
     */

    void onSessionVideoMuteStatusChanged(Session session, boolean isMuted);

    /**
     * Video mute failed ; includes the reason of the failure
     * 
     * @param session
     * @param isMuted
     * @param ex
     *            exception
     */

    void onSessionVideoMuteFailed(Session session, boolean isMuted, SessionException ex);

    /**
     * Video has been removed remotely in the session, either because the other party has removed their video, or
     * because streams were altered based on un-responsiveness.
     * 
     * @param session
     */

    void onSessionVideoRemovedRemotely(Session session);

    /**
     * The session service is now available.
     * 
     * @param session
     */

    void onSessionServiceAvailable(Session session);

    /**
     * The session service has become unavailable.
     * 
     * @param session
     */

    void onSessionServiceUnavailable(Session session);
}
