/*
 * Passes a message posted to a topic to the manager, which delivers it to that topic's listeners
 * only while the topic is connected.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_MESSAGE server messages.
 */
public class TopicMessageHandler extends BaseTopicHandler {

    public TopicMessageHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        getMessageManager().onMessageReceived(topicName, message);
    }
}
