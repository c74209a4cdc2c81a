/*
 * Base for clients that keep their own listeners while sharing one ServerMessageManager: handlers
 * registered here receive the manager's messages of that type, and sent messages go out through
 * the manager's transport.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

public abstract class ServerMessageClient<ListenerType> extends ListenerSupport<ListenerType> {
    private final ServerMessageManager manager;

    public ServerMessageClient(final ServerMessageManager serverMessageManager) {
        manager = serverMessageManager;
    }

    protected ServerMessageManager getManager() {
        return manager;
    }

    protected void registerHandler(final String messageType, final MessageHandler handler) {
        manager.registerHandler(messageType, handler);
    }

    protected void sendMessage(final JSONObject message) {
        manager.sendMessage(message);
    }
}
