/*
 * Confirms deletion of a key with its version and hands it to the manager's data-deleted callback,
 * which reaches listeners only while the topic is connected.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for UNPUBLISHED server messages.
 */
public class TopicUnpublishedHandler extends BaseTopicHandler {

    public TopicUnpublishedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        int version = serverMessage.getInt("version");
        getMessageManager().onDataDeleted(topicName, key, version);
    }
}
