package com.jaltatia.vivaldi.internal;

/**
 * Manages Topics.
 */
public interface TopicFactory {

    /**
     * Open a connection to the specified topic.  The topic is created if it does not already
     * exist.
     *
     * @param topicName Topic name to look up or create.
     * @param listener To be notified of messages received from the server.
     * @return The Topic instance.
     */
    Topic createTopic(String topicName, TopicListener listener);
}
