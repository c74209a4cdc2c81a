/*
 * Unpacks a topic update, including whether the key was deleted, and forwards it to the manager,
 * which passes it to listeners only while the topic is connected. Any missing field, including
 * deleted, throws JSONException.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_UPDATE server messages.
 */
public class TopicUpdatedHandler extends BaseTopicHandler {

    public TopicUpdatedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        String value = serverMessage.getString("value");
        int version = serverMessage.getInt("version");
        boolean deleted = serverMessage.getBoolean("deleted");
        getMessageManager().onTopicUpdated(topicName, key, value, version, deleted);
    }
}
