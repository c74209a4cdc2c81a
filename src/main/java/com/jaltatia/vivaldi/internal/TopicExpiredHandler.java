/*
 * Reports a topic expiry to the manager, which marks the topic disconnected, tells its listeners
 * it was deleted remotely and forgets it.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_EXPIRED server messages.
 */
public class TopicExpiredHandler extends BaseTopicHandler {

    public TopicExpiredHandler(TopicManager messageManager) {
        super(messageManager);
    }


    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        getMessageManager().onTopicExpired(topicName);
    }
}
