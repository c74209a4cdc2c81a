/*
 * Checked exception for failed media creation, carrying a MediaError reason alongside the message.
 */
package com.jaltatia.vivaldi.internal;

public class MediaCreationException extends VivaldiException {

    private MediaError creationError;

    public MediaCreationException(final String message, final MediaError creationError) {
        super(message);
        this.creationError = creationError;
    }

    public MediaError getCreationError() {
        return creationError;
    }
}
