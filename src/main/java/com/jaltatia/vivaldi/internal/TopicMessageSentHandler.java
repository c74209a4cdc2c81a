/*
 * Confirms a sent topic message to the manager, which notifies the topic's listeners even when the
 * topic is not marked connected.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for MESSAGE_SENT server messages.
 */
public class TopicMessageSentHandler extends BaseTopicHandler {

    public TopicMessageSentHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        getMessageManager().onTopicSent(topicName, message);
    }
}
