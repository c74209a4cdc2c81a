package com.jaltatia.vivaldi.internal;

import java.util.Map;

/**
 * Used to receive notifications of events to the Topic during the lifetime
 * of the Topic subscription.
 */
public interface TopicListener {

    /**
     * Notification of successful Topic connection.
     */
    void onTopicConnected(Topic topic, Map<String, Object> topicData);

    /**
     * Notification of Topic connection failure.
     */
    void onTopicNotConnected(Topic topic, String message);

    /**
     * Notification of successful Topic deletion.
     */
    void onTopicDeleted(Topic topic, String message);

    /**
     * Notification of Topic deletion failure.
     */
    void onTopicNotDeleted(Topic topic, String message);

    /**
     * Notification of successful data submission.
     */
    void onTopicSubmitted(Topic topic, String key, String value, int version);

    /**
     * Notification of data submission failure.
     */
    void onTopicNotSubmitted(Topic topic, String key, String value, String message);

    /**
     * Notification of successful data deletion.
     */
    void onDataDeleted(Topic topic, String key, int version);

    /**
     * Notification of data deletion failure.
     */
    void onDataNotDeleted(Topic topic, String key, String message);

    /**
     * Notification of successful message send.
     */
    void onTopicSent(Topic topic, String message);

    /**
     * Notification of message send failure.
     */
    void onTopicNotSent(Topic topic, String originalMessage, String message);

    /**
     * Topic has been deleted on the server.
     */
    void onTopicDeletedRemotely(Topic topic);

    /**
     * Topic data update pushed from the server.
     */
    void onTopicUpdated(Topic topic, String key, String value, int version, boolean deleted);

    /**
     * Topic message pushed from the server.
     */
    void onMessageReceived(Topic topic, String message);
}
