/*
 * Reads the key, value and error message of a rejected publish and passes them to the manager's
 * not-submitted callback, which reaches listeners whether or not the topic is connected.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for PUBLISH_ERROR server messages.
 */
public class TopicNotPublishedHandler extends BaseTopicHandler {

    public TopicNotPublishedHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        String key = serverMessage.getString("key");
        String value = serverMessage.getString("value");
        String message = serverMessage.getString("message");
        getMessageManager().onTopicNotSubmitted(topicName, key, value, message);
    }
}
