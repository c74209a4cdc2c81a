/*
 * Turns a failed unpublish of a key into the manager's data-not-deleted callback, carrying the key
 * and the server's error message to the topic's listeners.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for UNPUBLISH_ERROR server messages.
 */
public class TopicNotUnpublishedHandler extends BaseTopicHandler {

    public TopicNotUnpublishedHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        String message = serverMessage.getString("message");
        getMessageManager().onDataNotDeleted(topicName, key, message);
    }
}
