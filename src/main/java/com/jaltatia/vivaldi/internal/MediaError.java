/*
 * Reasons media creation can fail, carried by MediaCreationException.
 */
package com.jaltatia.vivaldi.internal;

public enum MediaError {
    CAMERA_UNAVAILABLE,
    CALL_IN_PROGRESS,
    MICROPHONE_UNAVAILABLE
}
