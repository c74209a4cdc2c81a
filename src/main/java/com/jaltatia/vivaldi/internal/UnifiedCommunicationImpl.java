/*
 * Acts as the client's entry point: it registers handlers for the initialisation and error
 * messages, connects through the shared server message manager by sending an initialise message,
 * and relays server and transport events to the session listeners. A successful initialisation
 * stores the reported version, notifies listeners and then sends the capabilities message. The
 * media session and topic manager are created lazily on first request and dropped on disconnect,
 * so the next request rebuilds them. Losing the connection or becoming unreachable ends calls on
 * the current session before listeners or the manager are told.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * This is effectively the entry point for API usage.
 * <p>
 * The session listener is provided directly to the constructor so that this object
 * can respond appropriately to disconnection events.
 * </p>
 */
public class UnifiedCommunicationImpl extends ServerMessageClient<SessionListener3>
   implements TransportFailureHandler
   ,VivaldiClient
{
    /**
     * Created lazily by getSession under the lock and cleared by disconnect; null means no session
     * exists yet.
     */
    private PhoneImpl swiftSession;
    private TopicManager topicManager;
    private final ServerMessageManager serverMessageManager;

    private final Context context;
    /**
     * Last version reported by the server; 0 means none is known yet, and the value survives
     * disconnect.
     */
    private int swiftVersion = 0;

    private final Object lock = new Object();

    public UnifiedCommunicationImpl(ServerMessageManager serverMessageManager, Context context,
                                    List<String> stunServers, SessionListener3 sessionListener) {
        super(serverMessageManager);
        Log.d("UCImpl","Constructor");
        addListener(sessionListener);
        registerHandlers();
        this.serverMessageManager = serverMessageManager;
        this.context = context;
    }

    /**
     * Registers the handlers for session initialisation and error messages.
     */
    private void registerHandlers() {
        MessageHandler initSuccessHandler = new InitSuccessHandler(this);
        MessageHandler initFailureHandler = new InitFailureHandler(this);
        MessageHandler systemFailureHandler = new SystemFailureHandler(this);
        MessageHandler genericErrorHandler = new GenericErrorHandler(this);

        // Each message type string maps to one handler; these four are the only types this class
        // registers itself.
        registerHandler("INITIALISATION_SUCCESS", initSuccessHandler);
        registerHandler("INITIALISATION_ERROR", initFailureHandler);
        registerHandler("SYSTEM_FAILURE", systemFailureHandler);
        registerHandler("GENERIC_ERROR", genericErrorHandler);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MediaSession getSession() {
        final PhoneImpl session;
        // the _synchronized_ block prevents double assignment of swiftSession during construction;
        // the local copy stays set if disconnect clears the field meanwhile
        synchronized (lock) {
            if (swiftSession == null) {
                swiftSession = new PhoneImpl(context,serverMessageManager);
            }
            session = swiftSession;
        }
        // it's possible that the SWIFT version will change before we ask for a MediaSession
        if (swiftVersion != 0 ) {
            // Needed when the session is built after the version arrived, since setSwiftVersion
            // only updates a session that already exists.
            session.setSwiftVersion(swiftVersion);
        }
        return session;
    }

    @Override
    public TopicFactory getTopicFactory() {
        // Created on first request and reused until disconnect clears it.
        if (topicManager == null) {
            topicManager = new TopicManager(serverMessageManager);
        }
        return topicManager;
    }

    /**
     * Connect to SWIFT endpoint and attempt to create a SWIFT session
     */
    @Override
    public void connect() {
        // Hands this object to the manager together with the initialise message that asks the
        // server to create a session; the reply is routed to the handlers registered above.
        getManager().connect(this,SwiftMessageFactory.initialiseMessage());
    }


    @Override
    public void disconnect() {
        Log.d("UCImpl", "stopSession");

        // The manager is disconnected before the session is destroyed. Both fields are then
        // cleared so getSession and getTopicFactory rebuild them, while swiftVersion is kept.
        getManager().disconnect();
        if (swiftSession != null)
            swiftSession.destroy();
        topicManager = null;
        swiftSession = null;
    }


    @Override
    public void setReconnectEnabled(boolean reachable) {
        if (!reachable && swiftSession != null) {
            // Works on a copy so that calls ended inside the loop cannot change the collection
            // being iterated.
            List<Call> calls = new ArrayList<Call>(swiftSession.getRemoteStreams());
            for (Call thisCall : calls) {
                // Only calls still being set up are ended when reachability is lost; calls past
                // these states are left untouched here.
                if (thisCall.getStatus()==CallStatus.UNINITIALIZED ||
                        thisCall.getStatus() == CallStatus.SETUP ||
                        thisCall.getStatus() == CallStatus.ALERTING ||
                        thisCall.getStatus() == CallStatus.RINGING ||
                        thisCall.getStatus() == CallStatus.MEDIA_PENDING)
                    ((CallImpl)thisCall).endOnDisconnect();
            }
        }
        // Reachability is passed on after the calls are ended, whether it was gained or lost.
        getManager().setReachable(reachable);
    }

    @Override
    public void setTrustManager(TrustManager trustManager) {
        getManager().setTrustManager(trustManager);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        getManager().setHostnameVerifier(hostnameVerifier);
    }

    @Override
    public void onConnectionFailed() {
        Log.v("UCImpl","handleTransportFailure");

        // Unlike setReconnectEnabled, every call on the session is ended, whatever its status,
        // before listeners hear of the lost connection.
        if (swiftSession != null) {
            List<Call> calls = new ArrayList<Call>(swiftSession.getRemoteStreams());
            for (Call thisCall : calls)
                ((CallImpl)thisCall).endOnDisconnect();
        }

        for (SessionListener3 sessionListener:getListeners()) {
            sessionListener.onConnectionLost();
        }
    }


    public void notifySessionStarted() {
        for (SessionListener3 sessionListener:getListeners()) {
            sessionListener.onSessionStarted();
        }
        // Capabilities go out only after all listeners have been told the session started.
        JSONObject capabilitiesMsg = SwiftMessageFactory.capabilitiesMessage();
        getManager().sendMessage(capabilitiesMsg);
    }


    public void notifySessionNotStarted() {
        for (SessionListener3 sessionListener : getListeners()) {
            sessionListener.onSessionNotStarted();
        }
    }

    public void notifySystemFailure() {
        for (SessionListener3 sessionListener : getListeners()) {
            sessionListener.onSystemFailure();
        }
    }

    public void notifyGenericError(String error, String reason) {
        for (SessionListener3 sessionListener : getListeners()) {
                sessionListener.onGenericError(error, reason);
        }
    }

    @Override
    public void onReconnectAttempt(int attemptNumber, long delayUntilNextAttempt) {
        for (SessionListener3 sessionListener : getListeners()) {
            sessionListener.onConnectionRetry(attemptNumber, delayUntilNextAttempt);
        }
    }

    @Override
    public void onReconnected() {
        for (SessionListener3 sessionListener : getListeners()) {
            sessionListener.onConnectionReestablished();
        }
    }

    public void setSwiftVersion(int swiftVersion) {
        this.swiftVersion = swiftVersion;
        // An existing session is updated at once; a session created later gets the version in
        // getSession.
        if (swiftSession != null)
            swiftSession.setSwiftVersion(swiftVersion);
    }

}
