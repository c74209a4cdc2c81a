package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

/**
 * Request generator for Topic interaction with the server.
 */
public abstract class TopicRequests extends JsonMessageBuilder {

    /**
     * Generates JSON to create a new Topic.
     *
     * @param topicName New Topic name to create.
     * @param timeout   Topic expiry timeout, or null for none.
     * @return JSON request to send to the server.
     */
    public static JSONObject createTopicRequest(String topicName, Integer timeout) {
        // The first argument is the request type; the rest are key/value pairs. A null timeout
        // means the topic has no expiry.
        return buildMessage("CREATE_TOPIC", "topic", topicName,
                "timeout", timeout);
    }

    /**
     * Generates JSON to delete an existing Topic from the server.
     *
     * @param topicName Topic name to delete.
     * @return JSON request to send to the server.
     */
    public static JSONObject deleteTopicRequest(String topicName) {
        // The server answers with TOPIC_DELETED or TOPIC_DELETE_ERROR.
        return buildMessage("DELETE_TOPIC", "topic", topicName);
    }

    /**
     * Generates JSON to request all data of a Topic.
     *
     * @param topicName Topic name to query.
     * @return JSON request to send to the server.
     */
    public static JSONObject getAllTopicDataRequest(String topicName) {
        // Sent by TopicManager after SUBSCRIBED; the TOPIC_DATA reply completes the connection.
        return buildMessage("GET_ALL_TOPIC_DATA", "topic", topicName);
    }

    /**
     * Generates JSON to subscribe to a Topic.
     *
     * @param topicName Topic name to subscribe.
     * @return JSON request to send to the server.
     */
    public static JSONObject subscribeRequest(String topicName) {
        // Sent after TOPIC_CREATED or TOPIC_CONFLICT.
        return buildMessage("SUBSCRIBE", "topic", topicName);
    }

    /**
     * Generates JSON to unsubscribe from a Topic.
     *
     * @param topicName Topic name to unsubscribe.
     * @return JSON request to send to the server.
     */
    public static JSONObject unsubscribeRequest(String topicName) {
        return buildMessage("UNSUBSCRIBE", "topic", topicName);
    }
}
