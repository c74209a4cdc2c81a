package com.jaltatia.clientplatform.api;

/**
 * Audio-only form of SessionListener and SessionListener2 merged into one interface, with
 * AudioOnlySession in place of Session and no video mute or video removal callbacks.
 * AudioOnlySessionImpl hands each event to every registered listener in HashSet order, so no
 * listener can count on running before another. Nothing in those loops catches exceptions, so a
 * listener that throws stops delivery to the listeners after it. start() only begins setup, so the
 * outcome of a call arrives here rather than as a return value. Failure can show up as
 * onSessionFailed, which carries a SessionError alone, or as onDialError or onCallError, which add
 * the SIP text.
 */
public interface AudioOnlySessionListener
{
    /**
     * We have been alerted to the remote party's phone being rung.
     * 
     * @param session
     * @param hasEarlyMedia
     *            set whether the session causing early media <code>true</code>, or not <code>false</code>
     */
    void onSessionRemoteAlerting(AudioOnlySession session, boolean hasEarlyMedia);

    /**
     * We have been redirected.
     * 
     * @param session
     */
    void onSessionRedirected(AudioOnlySession session);

    /**
     * The call has been queued, on the PBX
     * 
     * @param session
     */
    void onSessionQueued(AudioOnlySession session);

    /**
     * The session has been established with the remote party.
     * 
     * @param session
     */
    void onSessionEstablished(AudioOnlySession session);

    /**
     * The remote party's device information has been changed.
     * 
     * @param session
     * @param newAddress
     * @param newDisplayName
     */
    void onSessionRemoteAddressChanged(AudioOnlySession session, String newAddress, String newDisplayName);

    /**
     * The session has been ended.
     * 
     * @param session
     */
    void onSessionEnded(AudioOnlySession session);

    /**
     * The session has failed to start.
     * 
     * @param session
     * @param error
     *            the reason the session failed
     */
    void onSessionFailed(AudioOnlySession session, SessionError error);

    /**
     * The audio mute status has changed in the session.
     * 
     * @param session
     */
    void onSessionAudioMuteStatusChanged(AudioOnlySession session, boolean isMuted);

    /**
     * The mute of the audio has failed.
     * 
     * @param session
     */
    void onSessionAudioMuteFailed(AudioOnlySession session, boolean isMuted, SessionException ex);

    /**
     * The session service is now available.
     * 
     * @param session
     */
    void onSessionServiceAvailable(AudioOnlySession session);

    /**
     * The session service has become unavailable.
     * 
     * @param session
     */
    void onSessionServiceUnavailable(AudioOnlySession session);

    /**
     * A call failure has occurred.
     * 
     * @param error
     *            the type of the failure
     * 
     * @param description
     *            a textual description of the reason for the failure. The description string will typically originate in
     *            the SIP service and depending on the SIP service version, dial failure extensions may not exist. Thus
     *            the description may be equal to the description of the dial error, or a more generic description.
     * @param extensions
     *            a string containing a message in JSON format, containing error extensions. Typically, the
     *            "dialErrorDescription" member within the string contains a description of the reason for the dial
     *            failure, provided by the SIP service. However, depending on the SIP service version, error extensions
     *            may not exist. If the extensions string exists, it is possible that it contains other members
     *            containing other details supplied by the SIP service.
     */
    void onCallError(AudioOnlySession session, SessionError error, String description, String extensions);

    /**
     * A dial failure has occurred.
     * 
     * @param error
     *            the type of the failure
     * 
     * @param description
     *            a textual description of the reason for the failure. The description string will typically originate in
     *            the SIP service and depending on the SIP service version, dial failure extensions may not exist. Thus
     *            the description may be equal to the description of the dial error, or a more generic description.
     * @param extensions
     *            a string containing a message in JSON format, containing error extensions. Typically, the
     *            "dialErrorDescription" member within the string contains a description of the reason for the dial
     *            failure, provided by the SIP service. However, depending on the SIP service version, error extensions
     *            may not exist. If the extensions string exists, it is possible that it contains other members
     *            containing other details supplied by the SIP service.
     */
    void onDialError(AudioOnlySession session, SessionError error, String description, String extensions);

    /**
     * The quality of the call has changed.
     * 
     * @param quality
     *            the new quality of the call.
     */
    void onQualityChanged(AudioOnlySession session, int quality);

    /**
     * The media error handling callback
     * 
     * @param session
     */
    void onGetMediaError(AudioOnlySession session);

    /**
     * Capacity limit has been reached, on the PBX
     * 
     * @param session
     */
    void onCapacityReached(AudioOnlySession session);

    /**
     * The remote party's display information has been changed.
     * 
     * @param session
     * @param newDisplayName
     */
    void onSessionRemoteDisplayNameChanged(AudioOnlySession session, String newDisplayName);

}
