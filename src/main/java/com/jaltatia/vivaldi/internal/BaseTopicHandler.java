/*
 * Keeps the TopicManager that a topic handler subclass forwards parsed server messages to; the
 * reference is fixed at construction and exposed to subclasses.
 */
package com.jaltatia.vivaldi.internal;

/**
 * Helper class to construct Topic message handlers.
 */
public abstract class BaseTopicHandler implements MessageHandler {

    private final TopicManager messageManager;

    public BaseTopicHandler(TopicManager messageManager) {
        this.messageManager = messageManager;
    }

    protected TopicManager getMessageManager() {
        return messageManager;
    }
}
