/*
 * Confirms an unsubscribe so the manager clears the topic's connected flag; the topic object stays
 * registered and no listener is called.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for UNSUBSCRIBED server messages.
 */
public class TopicUnsubscribedHandler extends BaseTopicHandler {

    public TopicUnsubscribedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        getMessageManager().onTopicUnsubscribed(topicName);
    }
}
