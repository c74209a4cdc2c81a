package com.jaltatia.clientplatform.api;

/**
 * AudioOnlyUserImpl.createSession requires a non-null token and an available service.
 * BaseClientPlatformImpl.getDevice(true) also rejects an empty token. The token must therefore be
 * set before either of them is used.
 */
public interface BaseUser
{
    /**
     * Sets the session authorization token.
     * 
     * @param token
     * @return true if successfully set
     */
    boolean setSessionAuthorizationToken(String token);

    /**
     * Get the token used for the most recent connection
     * 
     * @return the token
     */
    String getSessionAuthorizationToken();

    /**
     * Return status of the service
     * 
     * @return true if service is available
     */
    boolean isServiceAvailable();

    /**
     * Accept any certificate that is returned by the SES, and does not result in an immediate failure.
     * If this is set to true, subsequent code may not give the user any indication that the call is being established
     * outside of the corporate boundary (where the SES is).
     * If this is false, an error handler MUST check with the user as to whether to continue or not.
     * If this method is not called, certificates must exactly match SES and there MUST be an error handler designed.
     * 
     * 
     * @param acceptCert
     */
    void acceptAnyCertificate(boolean acceptCert);

    /**
     * Disconnect the service
     */
    void terminate();

}
