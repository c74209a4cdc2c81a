/*
 * Confirms a published key and value with the server's version, read as an int, and forwards them
 * to the manager, which notifies listeners only while the topic is connected.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for PUBLISHED server messages.
 */
public class TopicPublishedHandler extends BaseTopicHandler {

    public TopicPublishedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        String value = serverMessage.getString("value");
        int version = serverMessage.getInt("version");
        getMessageManager().onTopicSubmitted(topicName, key, value, version);
    }
}
