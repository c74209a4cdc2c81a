/*
 * Holds the PhoneImpl that each call message handler subclass reports to, so a subclass only
 * parses server JSON and forwards it.
 */
package com.jaltatia.vivaldi.internal;

/**
 * Base class for call message handlers.
 */
public abstract class BaseCallMessageHandler implements MessageHandler {
    public BaseCallMessageHandler(PhoneImpl callManager) {
        this.callManager = callManager;
    }

    private final PhoneImpl callManager;

    protected PhoneImpl getCallManager() {
        return callManager;
    }

}
