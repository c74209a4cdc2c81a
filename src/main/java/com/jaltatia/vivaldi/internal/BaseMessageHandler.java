package com.jaltatia.vivaldi.internal;

/**
 * Base class for message handlers that need the UnifiedCommunicationImpl entry point.
 */
public abstract class BaseMessageHandler implements MessageHandler {

    /**
     * Fixed at construction. UnifiedCommunicationImpl passes itself when registering its handlers.
     */
    private final UnifiedCommunicationImpl unifiedCommunication;

    public BaseMessageHandler(UnifiedCommunicationImpl unifiedCommunication) {
        this.unifiedCommunication = unifiedCommunication;
    }

    protected UnifiedCommunicationImpl getUnifiedCommunication() {
        return unifiedCommunication;
    }
}
