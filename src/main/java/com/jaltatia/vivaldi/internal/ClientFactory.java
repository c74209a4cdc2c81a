/*
 * Builds a client by creating a transport and a message manager for the given server uri, then
 * wrapping the manager in a UnifiedCommunicationImpl; the shorter overload passes null STUN
 * servers.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;

import java.util.List;

public final class ClientFactory {
    
    public static VivaldiClient create(final Context context, final String uri, final SessionListener3 sessionListener) {
        return create(context, uri, null, sessionListener);
    }
    
    public static VivaldiClient create(final Context context, final String uri, final List<String> stunServers, final SessionListener3 sessionListener) {
        final ServerMessageTransport transport = new ServerMessageTransport();
        final ServerMessageManager serverMessageManager = new ServerMessageManager(transport, uri);
        // Closes the loop so that messages from the transport reach the manager that sends through
        // it.
        transport.setListener(serverMessageManager);
        
        return new UnifiedCommunicationImpl(serverMessageManager, context, stunServers, sessionListener);
    }
}
