/*
 * Holds one user's session with the UC SDK. setSessionAuthorizationToken checks a JSON token and
 * stores its uuid, default domain and decoded server address, and only after that can getUC
 * create, configure and connect the VivaldiClient. The SDK then reports progress through the
 * SessionListener3 callbacks, which update serviceAvailable and the one-shot flags and forward to
 * the abstract hooks that subclasses implement. Once a session starts, an inner broadcast receiver
 * watches connectivity and turns the client's automatic reconnect on or off. terminate disconnects
 * the client, unregisters that receiver, ends the device session and clears the token state so a
 * new token can be set.
 */
package com.jaltatia.clientplatform.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.jaltatia.clientplatform.api.BaseUser;
import com.jaltatia.vivaldi.internal.ClientFactory;
import com.jaltatia.vivaldi.internal.SessionListener3;
import com.jaltatia.vivaldi.internal.VivaldiClient;
import com.google.common.net.InetAddresses;
import com.google.common.net.InternetDomainName;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h3>BaseUserImpl</h3>
 * <p>Implementation of the {@link BaseUser} interface. This class is responsible
 *    for the creation and termination of the
 *    {@link com.jaltatia.vivaldi.internal Vivaldi UC SDK}.
 */
public abstract class BaseUserImpl implements BaseUser, SessionListener3 {

  private static String TAG = BaseUserImpl.class.getSimpleName();

  private static final String FIELD_UUID = "uuid";
  private static final String FIELD_DEFAULTDOMAIN = "defaultDomain";
  private static final String FIELD_SESSIONID = "sessionid";
  /**
   * These are kept here so that a client created later by getUC receives them; while they are
   * null, nothing is passed to the client when it is created.
   */
  private HostnameVerifier hostnameVerifier;
  private TrustManager trustManager;

  /**
   * getUC(true) creates this client when it is first needed and terminate sets it back to null;
   * getUC(false) only reads it.
   */
  private VivaldiClient client;
  /**
   * This holds the sessionid string of the last accepted token, not the whole JSON. getUC refuses
   * to build a client while it is null or empty.
   */
  private String token = null;
  private String uuid;
  private String defaultDomain;
  private URI serverURL;
  private boolean serviceAvailable;
  /**
   * Makes onConnectionLost act only on the first loss. It is cleared when a session starts, when a
   * connection is reestablished and when a new client is built.
   */
  private boolean onConnectionLostCalled = false;
  /**
   * Set when connectivity changes back to reachable, so that a retry with sequence 0 then skips
   * onConnLost. Every retry and every reestablish clears it.
   */
  private boolean reachableSetFlag = false;
  /**
   * Counter for getNextCallID that starts at 1; terminate does not reset it.
   */
  private int nextCall = 1;
  /**
   * The last reachability that the connectivity monitor passed on. It starts as true, so the first
   * change that takes effect is a change to false.
   */
  private boolean reachable = true;
  private BaseClientPlatformImpl cp;
  /**
   * It is registered only between onSessionStarted and terminate.
   */
  private final ConnectionStateMonitor connectionStateMonitor = new ConnectionStateMonitor();

  /**
   * <p> Creates {@link BaseUserImpl} </p>
   * @param cp reference to {@link BaseClientPlatformImpl}
   */
  public BaseUserImpl(BaseClientPlatformImpl cp) {
    this.cp = cp;
    serviceAvailable = false;
  }

  /**
   * <p> Gets default domain of the user. </p>
   * @return default domain of the user
   */
  String getDefaultDomain() {
    return defaultDomain;
  }

  /**
   * <p> Returns the unique user identifier.</p>
   * @return user ID taken from the session authorization token
   */
  String getUUID() {
    return uuid;
  }

  /**
   * <p> Constructs identifier of the next call. </p>
   * @return next value of call ID
   */
  String getNextCallID() {
    // With uuid "abc", two calls give "abc-1" and then "abc-2". Before a token is accepted uuid is
    // null, so the id starts with "null-".
    String callID = uuid + "-" + nextCall;
    nextCall++;
    return callID;
  }

 /**
   * <p> Retrieves the {@link java.net.URI} of the UC server.</p>
   * @return {@link java.net.URI} of the UC server
   */
  URI getServerURL() { return serverURL; }

  /**
   * <p> Retrieves the {@link VivaldiClient}.</p>
   * @return {@link VivaldiClient}
   */
  public VivaldiClient getUC() {
    // Builds and connects the client on first use, so it throws IllegalStateException until a
    // token has been accepted.
    return getUC(true);
  }

  /**
   * <p> Retrieves the {@link VivaldiClient}.</p>
   * @param create flag specifying whether to create the client objects (true)
   *        or only to check is it already exists (false).
   * @return {@link VivaldiClient}
   */
  VivaldiClient getUC(boolean create) {
    if (client == null && create) {
      if (getSessionAuthorizationToken() == null || 
          getSessionAuthorizationToken().length() == 0) {
        throw new IllegalStateException("set auth token first first");
      }

     // Both flags are reset before connecting, so the new client's first availability change and
     // first loss are reported from a clean state.
     serviceAvailable = false;
     onConnectionLostCalled = false;

      client = ClientFactory.create(cp.getContext(),
          getSessionAuthorizationToken(), this);
      // Reconnect always starts enabled here, whatever reachability setNetworkReachable last saw.
      client.setReconnectEnabled(true);
      // Certificate settings made by acceptAnyCertificate before the client existed are applied
      // here; calls made after that push the settings to the client directly.
      if (hostnameVerifier != null) {
        client.setHostnameVerifier(hostnameVerifier);
      }
      if (trustManager != null) {
        client.setTrustManager(trustManager);
      }
      client.connect();

      // The subclass learns of the attempt right after connect; availability follows later through
      // onSessionStarted or through a failure callback.
      onConnectionInProgress();
    }

    return client;
  }

  /**
   * <p> Set session authorization to the UC platform. </p>
   * <p> The token is a JSON object with the string fields "uuid",
   *     "defaultDomain" and "sessionid".</p>
   * <p> The "sessionid" field is an encoded form of the server address,
   *     which must decode to a ws:// or wss:// URL.</p>
   * <p> A null token terminates the session.</p>
   * @param token session authorization token
   * @return true if the token was accepted, false otherwise
   */
  @Override
  public boolean setSessionAuthorizationToken(final String token) {
    // A null token ends the session and always reports success.
    if (token == null) {
      terminate();
      return true;
    }
    JSONObject json = null;
    try {
      json = new JSONObject(token);
    } catch (JSONException e) {
      Log.e(TAG, "Token not set: Unable to parse session authorization token", e);
      return false;
    }

    // Each field is checked in turn for presence, string type and emptiness. The first check that
    // fails logs a reason and returns false, and no field of this object has changed at that
    // point.
    if (!json.has(FIELD_UUID)) {
      Log.e(TAG, "Token not set: No uuid in session authorization token");
      return false;
    }

    String uuid = null;
    try {
      uuid = json.getString(FIELD_UUID);
    } catch (JSONException e) {
      Log.e(TAG, "Token not set: Non-String uuid in session authorization token");
      return false;
    }

    if (uuid.isEmpty()) {
      Log.e(TAG, "Token not set: Blank uuid in session authorization token");
      return false;
    }

    if (!json.has(FIELD_DEFAULTDOMAIN)) {
      Log.e(TAG, "Token not set: No defaultDomain in session authorization token");
      return false;
    }

    String defaultDomain = null;
    try {
      defaultDomain = json.getString(FIELD_DEFAULTDOMAIN);
    } catch (JSONException e) {
      Log.e(TAG, "Token not set: Non-String defaultDomain in session authorization token");
      return false;
    }

    if (defaultDomain.isEmpty()) {
      Log.e(TAG, "Token not set: Blank defaultDomain in session authorization token");
      return false;
    }
    
    // Accepts an IP address literal or a syntactically valid domain name; Guava checks only the
    // form and looks nothing up.
    if (!isValidHostname(defaultDomain)) {
      Log.e(TAG, "Token not set: Invalid defaultDomain in session authorization token");
      return false;
    }

    if (!json.has(FIELD_SESSIONID)) {
      Log.e(TAG, "Token not set: No sesssionid in session authorization token");
      return false;
    }

    String sessionid = null;
    try {
      sessionid = json.getString(FIELD_SESSIONID);
    } catch (JSONException e) {
      Log.e(TAG, "Token not set: Non-String sesssionid in session authorization token");
      return false;
    }

    if (sessionid.isEmpty()) {
      Log.e(TAG, "Token not set: Blank sesssionid in session authorization token");
      return false;
    }

    // decodeServerAddress returns an empty string when it meets a character it cannot map, and
    // such a result then fails the scheme check.
    String serverAddress = decodeServerAddress(sessionid);
    if ((!serverAddress.toLowerCase().startsWith("ws://")) && (!serverAddress.toLowerCase().startsWith("wss://"))) {
      Log.e(TAG, "Token not set: Invalid sessionid in session authorization token");
      return false;
    }

    try {
      // serverURL is stored straight away, but no later step can fail, so a rejected token never
      // changes any field.
      serverURL = new URI(serverAddress);
    } catch (URISyntaxException e) {
      Log.e(TAG, "Token not set: Invalid sessionid in session authorization token", e);
      return false;
    }

    this.uuid = uuid;
    this.defaultDomain = defaultDomain;
    // Only the sessionid is kept as the token, so getSessionAuthorizationToken returns that string
    // rather than the JSON passed in.
    this.token = sessionid;

    Log.i(TAG,"Server address decoded: "+ serverURL.getScheme() + " , " + serverURL.getHost()  + " , "+serverURL.getPort() );
    return true;
  }
  private boolean isValidHostname(String defaultDomain) {
    if (InetAddresses.isInetAddress(defaultDomain)) {
      return true;
    }    
    if (InternetDomainName.isValid(defaultDomain)) {
      return true;
    }
    return false;
  }

  /**
   * <p> Immediately disconnects the AP client from the service and
   *     frees up networks resources. </p>
   * <p> {@link BaseUser} should be terminated after it is no longer needed by application. </p>
   */
  @Override
  public void terminate() {
      // The connectivity receiver is disabled only while a client exists; if the session never
      // started, disable only logs a warning.
      if (client != null) {
         client.disconnect();
         connectionStateMonitor.disable(getClientPlatform().getContext());
         client = null;
     }
      
     // The device session is ended even when no client was ever created.
     BaseDeviceImpl dImpl = cp.getDevice(false);
     if (dImpl != null) {
        dImpl.endSession();
     }
     // nextCall and the certificate settings are not cleared here and carry over to the next
     // token.
     token = null;
     uuid = null;
     defaultDomain = null;
     serviceAvailable = false;
     serverURL = null;
  }

  /** {@inheritDoc} */
  @Override
  public String getSessionAuthorizationToken() {
    return token;
  }

  @Override
  public void onConnectionLost() {
    // Several loss reports in a row produce a single onServiceUnavailable and onNetworkError,
    // until a session start or a reestablish clears the flag.
    if (!onConnectionLostCalled) {
      serviceAvailable = false;
      onConnectionLostCalled = true;
      onServiceUnavailable();
      onNetworkError();
    }
  }

  @Override
  public void onConnectionReestablished() {
    // Clears both one-shot flags so that the next loss and the next retry with sequence 0 are
    // reported again.
    serviceAvailable = true;
    onConnectionLostCalled = false;
    reachableSetFlag = false;
    onServiceAvailable();
    onConnReestablished();
  }

  @Override
  public void onConnectionRetry(int sequence, long waitTime) {
    // Every retry first reports progress. When sequence is 0 and reachableSetFlag is false,
    // onConnLost runs before onConnRetry; when sequence is 1, only onConnRetry runs.
    onConnectionInProgress();

    if (sequence == 0 && !reachableSetFlag) {
      onConnLost();
    }
    reachableSetFlag = false;
    onConnRetry();
  }

  @Override
  public void onGenericError(String errMsg, String reason) {
    // Unlike onSessionNotStarted and onSystemFailure, this callback also clears serviceAvailable.
    serviceAvailable = false;
    onServiceUnavailable();
    onCriticalError();
  }

  @Override
  public void onSessionNotStarted() {
    onServiceUnavailable();
  }

  @Override
  public void onSessionStarted() {
    serviceAvailable = true;
    onConnectionLostCalled = false;
    // A second start while the receiver is still enabled only logs a warning and does not register
    // it again.
    connectionStateMonitor.enable(getClientPlatform().getContext());
    onServiceAvailable();
  }

  @Override
  public void onSystemFailure() {
    onServiceUnavailable();
    onCriticalError();
  }

  /**
   * Maps each character of the scrambled session id back to the matching
   * server address character; returns an empty string on an unknown character.
   */
  private String decodeServerAddress(String obfuscatedSource) {
    String unescapedURI = new String();
    String obfuscationMap;
    String unObfuscationMap;
    unObfuscationMap = "/:?#[]@%$&'()*+,;=._~- ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    obfuscationMap = "!:?#[]@%$&'()*+,;=._~- 0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";

    StringBuffer sb = new StringBuffer(obfuscatedSource.length());

    // Checking for encoded characters
    if (obfuscatedSource.indexOf("%3A") >= 0) {
      // Seeing "%3A" marks the input as URL-encoded, so the whole string is decoded before the
      // table lookup.
      obfuscatedSource = URLDecoder.decode(obfuscatedSource);
    }
    char nextChar;
    int prevCharIndex;

    for (int i = 0; i < obfuscatedSource.length(); i++) {
      nextChar = obfuscatedSource.charAt(i);

      // This loop only searches; prevCharIndex ends equal to the table length when the character
      // is absent.
      for (prevCharIndex = 0; ((prevCharIndex < obfuscationMap.length()) &&
            (obfuscationMap.charAt(prevCharIndex) != nextChar)); prevCharIndex ++) {
      }
      // This check compares against the length of the other table, so both tables must be the same
      // length.
      if(prevCharIndex == (unObfuscationMap.length())) {
        return unescapedURI;
      }
      sb.append(unObfuscationMap.charAt(prevCharIndex));
    }
    unescapedURI = sb.toString();

    return unescapedURI;
  }
  /**
   * Receiver for connectivity broadcasts. Its enabled flag keeps registerReceiver and
   * unregisterReceiver paired, because Android throws when asked to unregister a receiver that is
   * not registered.
   */
  private class ConnectionStateMonitor extends BroadcastReceiver {
    private int previousNetworkType = -1;
    private boolean previousNetworkReachability = true;
    private boolean enabled = false;

    public void enable(final Context context) {
      if (!enabled) {
        enabled = true;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      } else {
        Log.w(TAG, "Enable called on ConnectionStateMonitor when already enabled");
      }
    }

    public void disable(final Context context) {
      if (enabled) {
        context.unregisterReceiver(this);
        enabled = false;
      } else {
        Log.w(TAG, "Disable called on ConnectionStateMonitor when not enabled");
      }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null && intent != null) {
        Bundle extras = intent.getExtras();

        // A broadcast that has no extras leaves reachability unchanged.
        if (extras != null) {
          NetworkInfo networkInfo = null;

          // Prefer the network extra where the platform defines it, else fall back to the network info extra
          for (Field field : ConnectivityManager.class.getDeclaredFields()) {
            try {
              if (field.getName().equals("EXTRA_NETWORK") &&
                  extras.containsKey((String) field.get(null))) {
                Network network = intent.getParcelableExtra(((String) field.get(null)));
                networkInfo = cm.getNetworkInfo(network);
              } else if (field.getName().equals("EXTRA_NETWORK_INFO") && (networkInfo == null)) {
                networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
              }
            } catch (final IllegalAccessException ex) {
              Log.e(TAG, "Unable to obtain network info: " + ex);
            }
          }

          if (networkInfo != null) {
            // isConnected decides reachability, so a network that is still connecting counts as
            // not reachable.
            final boolean networkReachable = networkInfo.isConnected();

            if (networkReachable) {
              Log.i(TAG, "Network reachable: " + networkInfo);
            } else {
              Log.i(TAG, "Network not reachable: " + networkInfo);
            }

            setNetworkReachable(networkReachable);
          } else {
            // No network info in the broadcast, so treat the network as not reachable
            Log.i(TAG, "Network not reachable: null");
            setNetworkReachable(false);
          }
        }

      } else {
        // Connectivity manager or intent is null so lets assume the network is not reachable
        Log.w(TAG, "Network information unavailable setting reachability to false");
        setNetworkReachable(false);
      }
    }

  }

  private void setNetworkReachable(boolean reachable) {
    // Only a change takes effect. The new value turns the client's automatic reconnect on or off,
    // and a change to reachable also sets reachableSetFlag. getUC(false) is used so that a
    // connectivity event never creates a client.
    if (this.reachable == reachable) {
      Log.d(TAG, "Reachability set existing value: " + reachable);
    } else {
      this.reachable = reachable;
      VivaldiClient client = getUC(false);
      if (client != null) {
        client.setReconnectEnabled(reachable);
      }
      if (reachable)
          reachableSetFlag = true;
    }
  }
  
  /**
   * <p> UC Services is available and ready be consumed by the application. </p>
   */
  abstract void onServiceAvailable();
  
  /**
   * <p> UC Services is not available because of various reasons. </p>
   */
  abstract void onServiceUnavailable();

  /**
   * <p> UC Services connection is lost; called once until the connection is back. </p>
   */
  abstract void onNetworkError();
  
  /**
   * <p> UC Services reestablished the connection that was lost. </p>
   */
  abstract void onConnReestablished();
  
  /**
   * <p> UC Services connection is lost and the first reconnection attempt starts. </p>
   */
  abstract void onConnLost();
  
  /**
   * <p> UC Services attempts to reestablish the lost connection. </p>
   */
  abstract void onConnRetry();
  
  /**
   * <p> UC Services triggered critical error. </p>
   */
  abstract void onCriticalError();
  
  /**
   * <p> UC Services connection is in progress </p>
   */
  abstract void onConnectionInProgress();

  /**
   * <p> Service availability </p>
   * @return true if service is available, false otherwise.
   */
  @Override
  public boolean isServiceAvailable() {
    return serviceAvailable;
  }
  
  /**
   * <p> Allows an invalid certificate to be used. </p>
   * @param accept true if basic certificate checking should be turned off, false otherwise.
   */
  @Override
  public void acceptAnyCertificate(boolean accept) {
    // The settings are kept for clients created later and are pushed at once to a client that
    // already exists; passing false hands null to that client.
    if (accept) {
      hostnameVerifier = new NullHostNameVerifier();
      trustManager = new TrustAllCerts();
    } else {
      hostnameVerifier = null;
      trustManager = null;
    }
    if (client != null) {
      client.setHostnameVerifier(hostnameVerifier);
      client.setTrustManager(trustManager);
    }
  }

  private static class NullHostNameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
      // Approves every hostname and logs each one.
      Log.i("NullHostNameVerifier" + this, "Approving certificate for " + hostname);
      return true;
    }
  }

  /**
   * Neither check method ever throws, and getAcceptedIssuers returns null.
   */
  private static class TrustAllCerts implements X509TrustManager {

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
    }
  };

  /**
   * <p> Gets the {@link TrustManager}.</p>
   * <p> It may be null if {@link #acceptAnyCertificate(boolean)} was not called.</p>
   * @return {@link TrustManager}
   */
  TrustManager getTrustManager() {
    return trustManager;
  }

  /**
   * <p> Gets the {@link HostnameVerifier}.</p>
   * <p> It may be null if {@link #acceptAnyCertificate(boolean)} was not called.</p>
   * @return {@link HostnameVerifier}
   */
  HostnameVerifier getHostnameVerifier() {
    return hostnameVerifier;
  }

  BaseClientPlatformImpl getClientPlatform() {
    return cp;
  }
}
