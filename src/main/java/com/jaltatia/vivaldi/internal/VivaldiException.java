package com.jaltatia.vivaldi.internal;

/**
 * Exception class for internal vivaldi exceptions.
 */
public class VivaldiException extends Exception {

    /**
     * Checked, so callers must catch or declare it. Only a message is kept, with no cause.
     */
    public VivaldiException(final String message) {
        super(message);
    }
}
