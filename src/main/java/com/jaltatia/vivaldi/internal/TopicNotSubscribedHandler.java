/*
 * Reports a failed subscription to the manager, which clears the topic's connected flag and tells
 * listeners it did not connect, but keeps the topic.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for SUBSCRIBE_ERROR server messages.
 */
public class TopicNotSubscribedHandler extends BaseTopicHandler {

    public TopicNotSubscribedHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        getMessageManager().onTopicNotSubscribed(topicName, message);
    }
}
