/*
 * Sits between feature clients and a ServerMessageTransport. It decodes the session id once at
 * construction, opens the transport with it on connect, and sends an optional initial message on
 * onConnected. Incoming messages are dispatched by their type field to one registered
 * MessageHandler, and failure and reconnect notices go to the TransportFailureHandler given to
 * connect.
 */
package com.jaltatia.vivaldi.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageManager implements ServerMessageListener {

    private final Map<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();
    private TransportFailureHandler failureHandler;

    private ServerMessageTransport transport;
    private String sessionId;
    private JSONObject initialMessage;

    public ServerMessageManager(final ServerMessageTransport transport, final String sessionId) {
        this.transport = transport;
        this.sessionId = decodeSessionId(sessionId);
    }

    public void registerHandler(final String messageType, final MessageHandler handler) {
        // One handler per type; registering the same type again replaces the earlier handler.
        handlers.put(messageType, handler);
    }

    public void setReachable(boolean reachable) {
        transport.setReachable(reachable);
    }

    /**
     * The failure handler and initial message are stored before open because the transport's open
     * can report failure at once when the network is marked unreachable.
     */
    public void connect(final TransportFailureHandler failureHandler, final JSONObject initialMessage) {
        this.failureHandler = failureHandler;
        this.initialMessage = initialMessage;
        // The decoded id is the string the transport parses as its socket URI.
        transport.open(this.sessionId);
    }

    public void sendMessage(final JSONObject message) {
        transport.sendMessage(message);
    }

    public void disconnect() {
        transport.disconnect();
    }


    /* ###########################
     * ServerMessageListener implementation
     * ###########################
     */

    @Override
    public void onConnected() {
        // A transport reports onConnected only for its first connection, so this message is not
        // resent after reconnects.
        if (initialMessage != null) {
            sendMessage(initialMessage);
        }
    }

    @Override
    public void onMessage(final JSONObject message) {
        try {
            // server messages are relayed to the handler registered for their type
            final String messageType = message.getString("type");
            final MessageHandler handler = handlers.get(messageType);
            if (handler != null) {
                handler.handleMessage(message);
            }
        } catch (JSONException ex) {
            // A message without a type string is only logged, and one whose type has no handler is
            // dropped silently.
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed() {
        if (failureHandler != null) {
            failureHandler.onConnectionFailed();
        }
    }

    // Reverses the character substitution applied to the URL-encoded session id.
    private static String decodeSessionId(final String sessionId) {
        final String maskString = "/:?#[]@%$&'()*+,;=._~- ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        final String decode = "!:?#[]@%$&'()*+,;=._~- 0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";
        // The id is URL-decoded with the platform's default charset, then each character is
        // replaced by the maskString character at the index where it appears in decode; a
        // character missing from decode gives index -1 and charAt throws
        // StringIndexOutOfBoundsException, and an unsupported charset makes the result null.
        String id = null;
        try {
            id = URLDecoder.decode(sessionId, Charset.defaultCharset().displayName());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        final StringBuilder cb = new StringBuilder();
        final int strLen = id.length();
        for (int i = 0; i < strLen; i++) {
            cb.append(maskString.charAt(decode.indexOf(id.charAt(i))));
        }
        return cb.toString();
    }

    @Override
    public void onReconnectAttempt(int count, long nextDelay) {
        if (failureHandler != null) {
            failureHandler.onReconnectAttempt(count, nextDelay);
        }
    }

    @Override
    public void onReconnected() {
        if (failureHandler != null) {
            failureHandler.onReconnected();
        }
    }

    public void setTrustManager(TrustManager tm) {
        transport.setTrustManager(tm);
    }

    public void setHostnameVerifier(HostnameVerifier hv) {
        transport.setHostnameVerifier(hv);
    }

}
