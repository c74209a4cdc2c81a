/*
 * Reads the error text and the rejected original message from a send error reply and forwards them
 * to the manager, which passes them to every listener of the topic.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for SEND_MESSAGE_ERROR server messages.
 */
public class TopicMessageNotSentHandler extends BaseTopicHandler {

    public TopicMessageNotSentHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        String originalMessage = serverMessage.getString("original_message");
        getMessageManager().onTopicNotSent(topicName, message, originalMessage);
    }
}
