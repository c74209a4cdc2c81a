package com.jaltatia.vivaldi.internal;

/**
 * Provides the API to a topic connection.
 */
public interface Topic extends Listenable<TopicListener> {

    /**
     * Returns the Topic name.
     *
     * @return The Topic name.
     */
    String getTopicName();

    /**
     * Closes the Topic, with the option to also delete the topic from the server.
     *
     * @param deleteTopic Delete the Topic from the server.
     */
    void closeTopic(boolean deleteTopic);
}
