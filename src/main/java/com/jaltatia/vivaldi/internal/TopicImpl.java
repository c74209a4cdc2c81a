package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

/**
 * Internal Topic implementation.
 */
public class TopicImpl extends ServerMessageClient<TopicListener> implements Topic {

    /**
     * Starts false and is changed only by TopicManager as server replies arrive; requests sent
     * from here never change it.
     */
    private boolean connected;

    private final String topicName;

    /**
     * Creates a Topic connection.
     *
     * @param serverMessageManager The server connection.
     * @param listener             To be notified of events from the server.
     * @param topicName            Topic name to connect to.
     */
    public TopicImpl(ServerMessageManager serverMessageManager, TopicListener listener,
                     String topicName) {
        super(serverMessageManager);
        addListener(listener);
        this.topicName = topicName;
        this.connected = false;
    }

    @Override
    public String getTopicName() {
        return topicName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Only sends UNSUBSCRIBE; the topic remains in TopicManager's list.
     */
    public void unsubscribe() {
        JSONObject request = TopicRequests.unsubscribeRequest(topicName);
        sendMessage(request);
    }

    /**
     * Either way the topic keeps its connected state until TopicManager handles the server's
     * reply.
     */
    @Override
    public void closeTopic(boolean deleteTopic) {
        if (deleteTopic) {
            JSONObject request = TopicRequests.deleteTopicRequest(topicName);
            sendMessage(request);
        } else {
            unsubscribe();
        }
    }
}
