/*
 * Reports a failed topic creation or data load to the manager, which tells the listeners the topic
 * did not connect and removes it from the open topics.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_CREATE_ERROR/TOPIC_DATA_ERROR server messages.
 */
public class TopicNotCreatedHandler extends BaseTopicHandler {

    public TopicNotCreatedHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        getMessageManager().onTopicNotCreated(topicName, message);
    }
}
