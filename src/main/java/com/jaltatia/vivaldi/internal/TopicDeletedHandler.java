/*
 * Forwards a topic deleted reply and the server's message text to the manager. The manager
 * notifies the topic's listeners only if the topic is connected, and drops the topic in either
 * case.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_DELETED server messages.
 */
public class TopicDeletedHandler extends BaseTopicHandler {

    public TopicDeletedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        getMessageManager().onTopicDeleted(topicName, message);
    }
}
