/*
 * Answers a topic created or conflict reply by asking the manager to subscribe, so an existing
 * topic is joined the same way as a new one.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_CREATED/TOPIC_CONFLICT server messages.
 */
public class TopicCreatedHandler extends BaseTopicHandler {

    public TopicCreatedHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        getMessageManager().sendSubscribe(topicName);
    }
}
