/*
 * Forwards a failed topic deletion and its message to the manager, which reports it to listeners
 * and leaves the topic's state unchanged.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_DELETE_ERROR server messages.
 */
public class TopicNotDeletedHandler extends BaseTopicHandler {

    public TopicNotDeletedHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        getMessageManager().onTopicNotDeleted(topicName, message);
    }
}
