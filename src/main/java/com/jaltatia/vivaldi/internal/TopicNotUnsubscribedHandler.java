/*
 * Reports a failed unsubscribe to the manager, which still marks the topic disconnected and
 * notifies no listener.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for UNSUBSCRIBE_ERROR server messages.
 */
public class TopicNotUnsubscribedHandler extends BaseTopicHandler {

    public TopicNotUnsubscribedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        getMessageManager().onTopicNotUnsubscribed(topicName);
    }
}
