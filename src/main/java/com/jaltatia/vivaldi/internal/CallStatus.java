package com.jaltatia.vivaldi.internal;

/**
 * These status represent different phases of a call.
 * 
 */
public enum CallStatus {
    /**
     * Not yet initialized.
     */
    UNINITIALIZED,
    /**
     * Call is newly established and is in progress of being set up.
     */
    SETUP,
    /**
     * Progress states before the other end answers.
     */
    ALERTING,
    RINGING,
    /**
     * The other end has answered, and required local media have not been created.
     */
    MEDIA_PENDING,
    /**
     * Call in-progress; media has been fully established.
     */
    IN_CALL,
    /**
     * Failure outcomes of a call attempt; ERROR is used for any failure not listed here.
     */
    BUSY,
    NOT_FOUND,
    TIMED_OUT,
    NO_MB_CAPACITY,
    REQUEST_TERMINATED,
    TEMPORARILY_UNAVAILABLE,
    MEDIA_UNAVAILABLE,
    /**
     * Some other kind of failure.
     */
    ERROR,
    /**
     * Call has ended.
     */
    ENDED
}
