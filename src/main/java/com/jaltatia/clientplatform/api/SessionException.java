package com.jaltatia.clientplatform.api;

/**
 * Checked exception carrying a SessionError. No message is passed to Exception, so getMessage()
 * returns null.
 */
public class SessionException extends Exception
{
    private static final long serialVersionUID = 25402873555195037L;
    private final SessionError mError;

    /**
     * Constructor
     * 
     * @param error
     *            SessionError to associate with the error
     */
    public SessionException(SessionError error)
    {
        mError = error;
    }

    /**
     * Gets the associated error code.
     * 
     * @return see the error
     */
    public SessionError getError()
    {
        return mError;
    }
}
