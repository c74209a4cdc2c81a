/*
 * Confirms a subscription or a subscribe conflict, so the manager marks the topic connected and
 * then requests all of its data.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for SUBSCRIBED/SUBSCRIBE_CONFLICT server messages.
 */
public class TopicSubscribedHandler extends BaseTopicHandler {

    public TopicSubscribedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        getMessageManager().onTopicSubscribed(topicName);
    }
}
