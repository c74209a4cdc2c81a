package com.jaltatia.vivaldi.internal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * VivaldiClient is the top-level client interface, and
 * is used both to configure the SDK and to provide the ability to make calls.
 * 
 */
public interface VivaldiClient extends Listenable<SessionListener3> {

    /**
     * Gets the primary MediaSession for this Client.
     *
     * @return the underlying MediaSession.
     */
    public MediaSession getSession();

    /**
     * Gets the topic factory for this client.
     *
     * @return the TopicFactory that creates call topics.
     */
    public TopicFactory getTopicFactory();

    /**
     * Attempts to connect.
     */
    public void connect();

    /**
     * Disconnects.
     */
    public void disconnect();

    /**
     * Enables or disables automatic reconnection.
     *
     * @param enable true to enable; false to disable.
     */
    public void setReconnectEnabled(boolean enable);

    /**
     * Sets a TrustManager from which trusted certificates will be 
     * obtained.
     *
     * @param trustManager the TrustManager providing access to trusted server 
     *                     certificates.
     */
    public void setTrustManager(TrustManager trustManager);

    /**
     * Sets a HostnameVerifier from which one can determine whether hostname 
     * names will be accepted.
     * 
     * @param hostnameVerifier the HostnameVerifier to use when validating 
     *                         hostname.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier);
}
