/*
 * Keeps the client's open topics and takes each one through create, subscribe and data load by
 * reacting to server replies. createTopic sends a create request, and the created or conflict
 * reply triggers a subscribe. The subscribed reply marks the topic connected and requests all of
 * its data. That data reaches listeners through onTopicConnected. Server messages are routed by
 * type to handlers registered in the constructor. Each handler calls one of the on* methods here,
 * which finds the topic by name and passes the event to its listeners. The topics list and each
 * topic's connected flag are the shared state.
 */
package com.jaltatia.vivaldi.internal;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementation of the Topic API.
 */
public class TopicManager implements TopicFactory {

    private static final String TAG = TopicManager.class.getSimpleName();

    /**
     * At most one TopicImpl per name is added, because subscribeWithExpiry reuses an existing
     * entry. Entries are removed only on deletion, expiry or failed creation, not on unsubscribe.
     */
    private final List<TopicImpl> topics = new ArrayList<TopicImpl>();

    private final ServerMessageManager serverMessageManager;

    public TopicManager(ServerMessageManager aServerMessageManager) {
        serverMessageManager = aServerMessageManager;
        // Registration runs in the constructor, and each handler keeps a reference to this manager
        // to call back into.
        registerHandlers();
    }

    private void registerHandlers() {
        MessageHandler topicCreatedHandler = new TopicCreatedHandler(this);
        MessageHandler topicDeletedHandler = new TopicDeletedHandler(this);
        MessageHandler topicDataHandler = new TopicDataHandler(this);
        MessageHandler topicPublishedHandler = new TopicPublishedHandler(this);
        MessageHandler topicUnpublishedHandler = new TopicUnpublishedHandler(this);
        MessageHandler topicSubscribedHandler = new TopicSubscribedHandler(this);
        MessageHandler topicUnsubscribedHandler = new TopicUnsubscribedHandler(this);
        MessageHandler topicMessageSentHandler = new TopicMessageSentHandler(this);
        MessageHandler topicNotCreatedHandler = new TopicNotCreatedHandler(this);
        MessageHandler topicNotDeletedHandler = new TopicNotDeletedHandler(this);
        MessageHandler topicNotPublishedHandler = new TopicNotPublishedHandler(this);
        MessageHandler topicNotUnpublishedHandler = new TopicNotUnpublishedHandler(this);
        MessageHandler topicNotSubscribedHandler = new TopicNotSubscribedHandler(this);
        MessageHandler topicNotUnsubscribedHandler = new TopicNotUnsubscribedHandler(this);
        MessageHandler topicMessageNotSentHandler = new TopicMessageNotSentHandler(this);
        MessageHandler topicExpiredHandler = new TopicExpiredHandler(this);
        MessageHandler topicUpdatedHandler = new TopicUpdatedHandler(this);
        MessageHandler topicMessageHandler = new TopicMessageHandler(this);

        registerHandler("TOPIC_CREATED", topicCreatedHandler);
        registerHandler("TOPIC_DELETED", topicDeletedHandler);
        registerHandler("TOPIC_DATA", topicDataHandler);
        registerHandler("PUBLISHED", topicPublishedHandler);
        registerHandler("UNPUBLISHED", topicUnpublishedHandler);
        registerHandler("SUBSCRIBED", topicSubscribedHandler);
        registerHandler("UNSUBSCRIBED", topicUnsubscribedHandler);
        registerHandler("MESSAGE_SENT", topicMessageSentHandler);

        // Conflicts reuse the success handlers: TOPIC_CONFLICT subscribes like TOPIC_CREATED, and
        // SUBSCRIBE_CONFLICT marks the topic connected like SUBSCRIBED. TOPIC_DATA_ERROR is
        // treated as a failed creation, which removes the topic.
        registerHandler("TOPIC_CONFLICT", topicCreatedHandler);
        registerHandler("TOPIC_CREATE_ERROR", topicNotCreatedHandler);
        registerHandler("TOPIC_DELETE_ERROR", topicNotDeletedHandler);
        registerHandler("TOPIC_DATA_ERROR", topicNotCreatedHandler);
        registerHandler("PUBLISH_ERROR", topicNotPublishedHandler);
        registerHandler("UNPUBLISH_ERROR", topicNotUnpublishedHandler);
        registerHandler("SUBSCRIBE_ERROR", topicNotSubscribedHandler);
        registerHandler("SUBSCRIBE_CONFLICT", topicSubscribedHandler);
        registerHandler("UNSUBSCRIBE_ERROR", topicNotUnsubscribedHandler);
        registerHandler("SEND_MESSAGE_ERROR", topicMessageNotSentHandler);

        registerHandler("TOPIC_EXPIRED", topicExpiredHandler);
        registerHandler("TOPIC_UPDATE", topicUpdatedHandler);
        registerHandler("TOPIC_MESSAGE", topicMessageHandler);
    }

    private void registerHandler(String messageType, MessageHandler handler) {
        serverMessageManager.registerHandler(messageType, handler);
    }

    private void sendRequest(JSONObject request) {
        serverMessageManager.sendMessage(request);
    }

    /**
     * Linear scan that returns null when no topic has that name; every caller treats null as an
     * unknown topic and ignores the event.
     */
    private TopicImpl findTopic(String topicName) {
        for (TopicImpl topic : topics) {
            if (topic.getTopicName().equals(topicName)) {
                return topic;
            }
        }
        return null;
    }

    @Override
    public Topic createTopic(String topicName, TopicListener listener) {
        return subscribeWithExpiry(topicName, 0, listener);
    }

    /**
     * Adds the listener to an existing topic of the same name instead of creating a second one. A
     * create request goes out whenever the topic is not yet connected, so two calls before the
     * subscribe reply send two create requests.
     */
    public Topic subscribeWithExpiry(String topicName, int expiryTimeout, TopicListener listener) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl == null) {
            topicImpl = new TopicImpl(serverMessageManager, listener, topicName);
            topics.add(topicImpl);
        } else {
            topicImpl.addListener(listener);
        }
        if (!topicImpl.isConnected()) {
            sendCreateTopic(topicName, expiryTimeout);
        }
        return topicImpl;
    }

    private void sendCreateTopic(String topicName, int expiryTimeout) {
        // Example: an expiryTimeout of 0 gives a null timeout, meaning none; any other value, such
        // as 30, is boxed and sent as it is.
        Integer timeOut = expiryTimeout == 0 ? null : expiryTimeout;
        JSONObject topicRequest = TopicRequests.createTopicRequest(topicName, timeOut);
        sendRequest(topicRequest);
    }

    /**
     * Called from the created and conflict handler; the server's reply reaches onTopicSubscribed
     * or onTopicNotSubscribed.
     */
    public void sendSubscribe(String topicName) {
        JSONObject subscribeRequest = TopicRequests.subscribeRequest(topicName);
        sendRequest(subscribeRequest);
    }

    /**
     * Listeners hear of the deletion only if the topic was connected, and then get both
     * onTopicDeleted and onTopicDeletedRemotely. The topic leaves the list either way.
     */
    public void onTopicDeleted(String topicName, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            if (topicImpl.isConnected()) {
                topicImpl.setConnected(false);
                Collection<TopicListener> listeners = topicImpl.getListeners();
                for (TopicListener listener : listeners) {
                    listener.onTopicDeleted(topicImpl, message);
                    listener.onTopicDeletedRemotely(topicImpl);
                }
            }
            Log.d(TAG, "onTopicDeleted removing topic: " + topicName);
            topics.remove(topicImpl);
        }
    }

    /**
     * Data for an unknown or unconnected topic is dropped. The data request goes out only after
     * onTopicSubscribed sets the flag, so a normal reply passes this check. topicData may be null.
     */
    public void onTopicConnected(String topicName, Map<String, Object> topicData) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null && topicImpl.isConnected()) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicConnected(topicImpl, topicData);
            }
        }
    }

    /**
     * Publish and unpublish confirmations reach listeners only while the topic is connected; the
     * matching failure callbacks below have no such check.
     */
    public void onTopicSubmitted(String topicName, String key, String value, int version) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null && topicImpl.isConnected()) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicSubmitted(topicImpl, key, value, version);
            }
        }
    }

    public void onDataDeleted(String topicName, String key, int version) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null && topicImpl.isConnected()) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onDataDeleted(topicImpl, key, version);
            }
        }
    }

    /**
     * Sets the flag before requesting all data, so the data reply passes the connected check in
     * onTopicConnected.
     */
    public void onTopicSubscribed(String topicName) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            topicImpl.setConnected(true);
            JSONObject dataRequest = TopicRequests.getAllTopicDataRequest(topicName);
            sendRequest(dataRequest);
        }
    }

    /**
     * Only clears the flag: the topic stays in the list and no listener is told, so a later
     * createTopic for this name sends a new create request.
     */
    public void onTopicUnsubscribed(String topicName) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            topicImpl.setConnected(false);
        }
    }

    /**
     * Sent and failure notices go to listeners whether or not the topic is connected.
     */
    public void onTopicSent(String topicName, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicSent(topicImpl, message);
            }
        }
    }

    /**
     * Also reached for TOPIC_DATA_ERROR, so a failed data load removes a topic that may already be
     * marked connected.
     */
    public void onTopicNotCreated(String topicName, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicNotConnected(topicImpl, message);
            }
            Log.d(TAG, "onTopicNotCreated removing topic: " + topicName);
            topics.remove(topicImpl);
        }
    }

    public void onTopicNotDeleted(String topicName, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicNotDeleted(topicImpl, message);
            }
        }
    }

    public void onTopicNotSubmitted(String topicName, String key, String value, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicNotSubmitted(topicImpl, key, value, message);
            }
        }
    }

    public void onDataNotDeleted(String topicName, String key, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onDataNotDeleted(topicImpl, key, message);
            }
        }
    }

    /**
     * Clears the flag and reports the failure but keeps the topic in the list, unlike
     * onTopicNotCreated.
     */
    public void onTopicNotSubscribed(String topicName, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            topicImpl.setConnected(false);
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicNotConnected(topicImpl, message);
            }
        }
    }

    /**
     * Even a failed unsubscribe marks the topic disconnected, so later updates and messages for it
     * are ignored.
     */
    public void onTopicNotUnsubscribed(String topicName) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            topicImpl.setConnected(false);
        }
    }

    /**
     * The arguments arrive as message then originalMessage, and the listener takes them in the
     * opposite order.
     */
    public void onTopicNotSent(String topicName, String message, String originalMessage) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            // A refused send leaves the subscription as it was, so further updates and messages
            // still arrive.
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicNotSent(topicImpl, originalMessage, message);
            }
        }
    }

    /**
     * Reports onTopicDeletedRemotely even when the topic was not connected, then removes the
     * topic.
     */
    public void onTopicExpired(String topicName) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null) {
            topicImpl.setConnected(false);
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicDeletedRemotely(topicImpl);
            }
            Log.d(TAG, "onTopicExpired removing topic: " + topicName);
            topics.remove(topicImpl);
        }
    }

    /**
     * Updates and pushed messages are dropped unless the topic is connected.
     */
    public void onTopicUpdated(String topicName, String key, String value, int version,
                               boolean deleted) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null && topicImpl.isConnected()) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onTopicUpdated(topicImpl, key, value, version, deleted);
            }
        }
    }

    public void onMessageReceived(String topicName, String message) {
        TopicImpl topicImpl = findTopic(topicName);
        if (topicImpl != null && topicImpl.isConnected()) {
            Collection<TopicListener> listeners = topicImpl.getListeners();
            for (TopicListener listener : listeners) {
                listener.onMessageReceived(topicImpl, message);
            }
        }
    }
}
