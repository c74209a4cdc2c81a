package com.jaltatia.clientplatform.api;

/**
 * Adds the detailed failure and status callbacks. To receive them, register through a reference
 * typed as SessionListener2, since a SessionListener-typed reference selects the other overload.
 * onSessionFailed from the parent carries only a SessionError, while onCallError and onDialError
 * add the SIP text. Treat description as possibly generic. Treat extensions as possibly absent or
 * lacking dialErrorDescription.
 */
public interface SessionListener2 extends SessionListener
{
    /**
     * A call failure has occurred.
     * 
     * @param session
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
    void onCallError(Session session, SessionError error, String description, String extensions);

    /**
     * A dial failure has occurred.
     * 
     * @param session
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
    void onDialError(Session session, SessionError error, String description, String extensions);

    /**
     * The quality of the call has changed.
     * 
     * @param quality
     *            the new quality of the call.
     * 
     * @param session
     */
    void onQualityChanged(Session session, int quality);

    /**
     * The media error handling callback
     * 
     * @param session
     */
    void onGetMediaError(Session session);

    /**
     * Capacity limit has been reached, on the PBX
     * 
     * @param session
     */
    void onCapacityReached(Session session);

    /**
     * The remote party's display information has been changed.
     * 
     * @param session
     * @param newDisplayName
     */
    void onSessionRemoteDisplayNameChanged(Session session, String newDisplayName);
}
