/*
 * Lists the possible directions of a media stream. canSend and canReceive are both true only for
 * SEND_AND_RECEIVE, and toString returns the readable label instead of the constant name.
 */
package com.jaltatia.vivaldi.internal;

/**
 * Directionality of media streams.
 */
public enum MediaDirection {
	NONE("None"),
	SEND_ONLY("Send only"),
	RECEIVE_ONLY("Receive only"),
	SEND_AND_RECEIVE("Send and receive");
	
	private final String description;
    
    private MediaDirection(String description) {
        this.description = description;
	}

    public boolean canSend() {
        return (this == SEND_ONLY || this == SEND_AND_RECEIVE);
    }

    public boolean canReceive() {
        return (this == RECEIVE_ONLY || this == SEND_AND_RECEIVE);
    }

    @Override
    public String toString() {
        return description;
    }
}
