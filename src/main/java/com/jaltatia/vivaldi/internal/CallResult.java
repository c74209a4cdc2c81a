/*
 * An immutable record of a call action's outcome: a required CallStatus plus an error flag,
 * message, reason and error code, any of which may be left unset. Instances come from the nested
 * builder, whose setters each return the builder so they can be chained before build supplies the
 * status. The constructor rejects a null status, and toString prints every field.
 */
package com.jaltatia.vivaldi.internal;

/**
 * The result of an attempted action on a call, containing details of
 * its success or failure.
 * 
 */
public class CallResult {

    /**
     * The error flag starts false and message and reason start null, so build with no setters
     * gives a non-error result with only a status.
     */
    public static class CallResultBuilder {
        private boolean error = false;
        private String message;
        private String reason;
        private String errorCode;

        /**
         * The status is passed only here, not held by the builder, so one builder can produce
         * several results with different statuses from the same settings.
         */
        public CallResult build(CallStatus callStatus) {
            return new CallResult(callStatus, error, message, reason, errorCode);
        }

        public CallResultBuilder setError(boolean error) {
            this.error = error;
            return this;
        }
        
        public CallResultBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
        
        public CallResultBuilder setReason(String reason) {
            this.reason = reason;
            return this;
        }
    }
    
    private final CallStatus callStatus;
    private final boolean error;
    private final String message;
    private final String reason;
    private final String errorCode;

    /**
     * The null check runs before any field is assigned, so no instance exists without a status;
     * every other argument may be null.
     */
    protected CallResult(CallStatus callStatus, boolean isError, String message, String reason, String errorCode) {
        if (callStatus == null) throw new RuntimeException("callStatus cannot be null");
        this.callStatus = callStatus;
        this.error = isError;
        this.message = message;
        this.reason = reason;
        this.errorCode = errorCode;
    }

    public CallStatus getCallStatus() {
        return callStatus;
    }

    /**
     * An optional human-readable message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * An optional human-readable reason phrase.
     */
    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Unset string fields print as "null", and %b prints the error flag as true or false.
        return String.format("%s callStatus:%s isError:%b message:%s reason:%s errorCode:%s", 
                             getClass().getSimpleName(), callStatus, error, message, reason, errorCode);
    }

}
