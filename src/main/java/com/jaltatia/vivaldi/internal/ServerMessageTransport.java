/*
 * Keeps one WebSocket connection to the server and turns its events into ServerMessageListener
 * callbacks. open records the URL and connects only while the network is marked reachable.
 * Outgoing JSON over 700 characters is split into numbered MULTIPART chunks, and incoming chunks
 * are reassembled and parsed as a fresh payload. Disconnects and socket errors feed onDisconnect,
 * which retries up to seven times in a row with delays from reconnectDelays: each retry waits on
 * the main looper, then connects in a background task under connectionLock. When retries run out
 * or the network is unreachable, it reports onConnectionFailed.
 */
package com.jaltatia.vivaldi.internal;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerMessageTransport implements WebSocketClient.Listener {

    /**
     * Wait in milliseconds before each retry, indexed by attempt number, and its length caps the
     * attempts: 500, 1000, 2000, then 4000 four times, so seven failed retries spend 19500 ms
     * waiting before onConnectionFailed.
     */
    private static final int reconnectDelays[] = {500, 1000, 2000, 4000, 4000, 4000, 4000};

    private ServerMessageListener listener;
    private WebSocketClient client;
    private String url;
    private boolean reachable = false;
    /**
     * Set by the first onConnect and cleared only by disconnect, so a later onConnect is taken as
     * a reconnect.
     */
    private boolean connected = false;
    private boolean closedByUser = false;

    /**
     * Reassembly state for incoming MULTIPART chunks: the buffer holds the text so far and
     * lastChunkId the last accepted chunk number, 0 once a message completes.
     */
    private int lastChunkId;
    private final StringBuilder chunkBuffer = new StringBuilder();

    /**
     * Serialises creating and connecting the client in open with reconnect attempts running on
     * background tasks.
     */
    private final ReentrantLock connectionLock = new ReentrantLock();
    private int reconnectAttempts = 0;
    /**
     * Set when the socket reopens on an existing connection; the next payload clears it, resets
     * the attempt count and reports onReconnected.
     */
    private boolean reconnected = false;

    private boolean sendCookies = false;

    private InetAddress[] resolvedAddresses;
    private String host;
    private TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;

    // ******** connection management

    protected WebSocketClient createClient() {
        final URI uri = URI.create(url);
        return new WebSocketClient(uri, this, buildHeaders(uri));
    }

    /**
     * Adds a Cookie header only when a default CookieManager exists and sendCookies is set,
     * joining the store's cookies for this URI with ';' and no space; otherwise it returns null
     * and no header is sent.
     */
    private BasicNameValuePair buildCookieHeader(final URI uri) {
        final CookieManager cm = (CookieManager) CookieManager.getDefault();
        if ((cm != null) && sendCookies) {
            final CookieStore cs = cm.getCookieStore();
            final List<HttpCookie> cookies = cs.get(uri);
            if ((cookies == null) || cookies.isEmpty()) {
                Log.d(ServerMessageTransport.class.getSimpleName(), "Unable to retrieve any cookies");
            } else {
                final StringBuilder cookiesValue = new StringBuilder();
                int i = 0;
                for (HttpCookie cookie : cookies) {
                    if (i++ > 0) {
                        cookiesValue.append(";");
                    }
                    cookiesValue.append(cookie.toString());
                }
                return new BasicNameValuePair("Cookie", cookiesValue.toString());
            }
        } else {
            Log.d(ServerMessageTransport.class.getSimpleName(), "No default cookie handler has been defined");
        }
        return null;
    }

    private List<BasicNameValuePair> buildHeaders(final URI uri) {
        final List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        final BasicNameValuePair userAgent = new BasicNameValuePair("User-Agent", buildUserAgent());

        headers.add(userAgent);

        final BasicNameValuePair cookies = buildCookieHeader(uri);
        if (cookies != null) {
            headers.add(cookies);
        }

        return headers;
    }

    private String buildUserAgent() {
        final StringBuilder userAgent = new StringBuilder(Build.MANUFACTURER)
                .append(" ").append(Build.MODEL)
                .append(" with Android ").append(Build.VERSION.RELEASE);

        return userAgent.toString();
    }

    // ******** pass-through of basic operations

    public void setListener(final ServerMessageListener listener) {
        this.listener = listener;
    }

    public void open(final String uri) {
        Log.d(ServerMessageTransport.class.getSimpleName(), "open");
        url = uri;
        // Resetting closedByUser means socket errors after a new open go back to being retried
        // instead of ending quietly.
        closedByUser = false;
        System.out.println("ServerMessageTransport.open " + url);
        if (reachable) {
            connectionLock.lock();
            client = createClient();
            // These go through WebSocketClient's static setters before connect, so they are set at
            // class level rather than on this client alone.
            WebSocketClient.setTrustManager(trustManager);
            WebSocketClient.setHostnameVerifier(hostnameVerifier);
            try {
                client.connect();
            } finally {
                connectionLock.unlock();
            }
        } else {
            Log.i(ServerMessageTransport.class.getSimpleName(), "network is not reachable");
            // Reported as code 0, and because onDisconnect retries only while reachable, this ends
            // in onConnectionFailed without a retry.
            onDisconnect(0, "Network unreachable");
        }
    }


    public void setReachable(final boolean reachable) {

        if (this.reachable == reachable) {
            return;
        }

        Log.i(ServerMessageTransport.class.getSimpleName(), "Reachability changed to " + reachable);

        this.reachable = reachable;
        if (reachable && (url != null)) {
            // Becoming reachable with a URL still set restarts the retry count and reopens with a
            // newly created client.
            reconnectAttempts = 0;
            open(url);
        } else if (!reachable && (client != null)) {
            // While unreachable, scheduled reconnects do nothing, since each checks reachable
            // before connecting.
            client.disconnect();
            client = null;
        }
    }

    public boolean sendMessage(final JSONObject serverMessage) {
        Log.d(ServerMessageTransport.class.getSimpleName(), "sendServerMessage");
        String serverMessageString = serverMessage.toString();
        Log.d(ServerMessageTransport.class.getSimpleName(), "Send: " + serverMessage.toString());
        if (client != null) {
            if (client.isConnected()) {
                // Exactly 700 characters still goes as one frame; anything longer is sent as
                // MULTIPART chunks.
                if (serverMessageString.length() > 700) {
                    sendMultipartMessage(serverMessageString);
                } else {
                    Log.d(ServerMessageTransport.class.getSimpleName(), "sendTextMessage");
                    client.send(serverMessageString);
                }
                return true;
            }

            // A client that exists but is not connected counts as an unknown loss: code -2 takes
            // the default branch of onDisconnect, which schedules a retry while reachable, and
            // this message is not kept for resending.
            onDisconnect(-2, "Connection lost, reason unknown");
            return false;
        }

        if (!reachable) {
            Log.d(ServerMessageTransport.class.getSimpleName(), "Cannot send message as network reachability set to false: " + serverMessage.toString());
        } else {
            Log.d(ServerMessageTransport.class.getSimpleName(), "Cannot send message as network connection timed out: " + serverMessage.toString());
        }
        return false;
    }

    /**
     * closedByUser makes later socket errors report code -4, which ends without retrying, until
     * the next open.
     */
    public void disconnect() {
        connected = false;
        closedByUser = true;
        if (client != null) {
            client.disconnect();
        }
        // Clearing url keeps setReachable from reopening and makes a pending host-lookup retry
        // schedule nothing.
        url = null;
        client = null;
    }

    private void sendMultipartMessage(final String serverMessageString) {
        Log.d(ServerMessageTransport.class.getSimpleName(), "sendMultipartServerMessage");
        String messageString = serverMessageString;
        ArrayList<String> finalMessageList = new ArrayList<String>();
        // Example: 1200 characters become pieces of 500, 500 and 200, numbered 1 to 3 with
        // finalMultipartID 3.
        while (messageString.length() > 500) {
            finalMessageList.add(messageString.substring(0, 500));
            messageString = messageString.substring(500, messageString.length());
        }
        finalMessageList.add(messageString);
        int finalMultipartID = finalMessageList.size();
        int multipartID = 1;
        for (String chunk : finalMessageList) {
            JSONObject multipartMessage = JsonMessageBuilder.buildMultipartMessage(multipartID++, finalMultipartID, chunk);
            // Each chunk re-enters sendMessage, so it gets the same connection check and size rule
            // as any other message.
            sendMessage(multipartMessage);
        }
    }

    /* ###########################
     * Listener implementation
     * ###########################
     */

    @Override
    public void onConnect() {
        Log.d(ServerMessageTransport.class.getSimpleName(), "web socket open " + connected);
        // Only the first connect after construction or disconnect reaches the listener's
        // onConnected; later ones just mark a reconnect, reported once a payload arrives.
        if (!connected) {
            reconnectAttempts = 0;
            connected = true;
            if (listener != null) {
                listener.onConnected();
            }
        } else {
            // this is a reconnect condition
            reconnected = true;
        }
    }

    @Override
    public void onMessage(final String payload) {
        Log.d(ServerMessageTransport.class.getSimpleName(), "Received: " + payload);

        final JSONArray jsonArray = parsePayload(payload);
        // The reconnect is announced before the payload is handled, even when the payload cannot
        // be parsed.
        if (reconnected) {
            reconnectAttempts = 0;
            reconnected = false;

            if (listener != null) {
                listener.onReconnected();
            }
        }

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final JSONObject message = jsonArray.getJSONObject(i);
                    final String messageType = message.getString("type");
                    if (messageType.equals("MULTIPART")) {
                        handleMultipart(message);
                    } else {
                        if (listener != null) {
                            listener.onMessage(message);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Accepts a JSON array or a single object, which is wrapped in a one-element array; anything
     * else gives null and the payload is dropped.
     */
    private JSONArray parsePayload(final String payload) {
        try {
            return new JSONArray(payload);
        } catch (JSONException ex) {
            final JSONArray jsonArray = new JSONArray();
            try {
                final JSONObject json = new JSONObject(payload);
                jsonArray.put(json);
                return jsonArray;
            } catch (JSONException innerEx) {
                return null;
            }
        }
    }

    private void handleMultipart(final JSONObject message) throws JSONException {
        final int multipartId = message.getInt("multipartID");
        final int finalMultipartId = message.getInt("finalMultipartID");
        final String content = message.getString("content");

        // Chunk 1 always starts a new message and discards any unfinished one; any other chunk is
        // kept only if it directly follows the last, so gaps, repeats and out-of-order chunks are
        // dropped. Example with finalMultipartID 3: chunk 1 sets lastChunkId to 1, chunk 2 sets it
        // to 2, and chunk 3 completes the text.
        if (multipartId == 1) {
            chunkBuffer.setLength(0);
            chunkBuffer.append(content);
            lastChunkId = multipartId;
        } else if (multipartId == lastChunkId + 1) {
            if (multipartId == finalMultipartId) {
                chunkBuffer.append(content);
                lastChunkId = 0;
                // The joined text goes back through onMessage, so it is parsed and dispatched like
                // a payload straight off the socket.
                onMessage(chunkBuffer.toString());
            } else {
                chunkBuffer.append(content);
                lastChunkId = multipartId;
            }
        }
    }

    @Override
    public void onDisconnect(int code, String reason) {
        Log.d(ServerMessageTransport.class.getSimpleName(), "onDisconnect: " + code + " - " + reason);

        // Code -4 (closed by user) ends quietly without notifying the listener. Code 0 retries
        // after a host lookup; when no retry is left or the network is unreachable it falls
        // through to default, whose same test fails, so the listener gets onConnectionFailed.
        // Other codes retry with the current URL.
        switch (code) {
            case -4:
                Log.i(ServerMessageTransport.class.getSimpleName(), "Disconnected by user: " + reason);
                return;
            case 0:
                if (reachable && reconnectAttempts < reconnectDelays.length) {
                    new AsyncTask<String, String, Boolean>() {
                        @Override
                        protected Boolean doInBackground(String... params) {
                            try {
                                // Checking and filling resolvedAddresses inside one lock on this
                                // transport makes the lookup run once, and the addresses are
                                // reused for later retries.
                                synchronized (ServerMessageTransport.this) {
                                    if ((resolvedAddresses == null) && (url != null)) {
                                        host = new URI(url).getHost();
                                        resolvedAddresses = InetAddress.getAllByName(host);
                                    }
                                }
                            } catch (UnknownHostException e) {
                                // With a listener set, a failed lookup or an unparsable URI
                                // reports onConnectionFailed and returns false, so onPostExecute
                                // schedules nothing.
                                Log.e(ServerMessageTransport.class.getSimpleName(), "Could not look up host " + host);
                                if (listener != null) {
                                    listener.onConnectionFailed();
                                    return false;
                                }
                            } catch (URISyntaxException e) {
                                Log.e(ServerMessageTransport.class.getSimpleName(), "Could not parse hostname from URI " + url);
                                if (listener != null) {
                                    listener.onConnectionFailed();
                                    return false;
                                }
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Runs on the main thread after the lookup; url and the attempt count
                            // are checked again because disconnect or other retries may have
                            // changed them meanwhile.
                            if (success && (url != null) && reconnectAttempts < reconnectDelays.length) {
                                // Addresses are taken in turn by attempt number: with two
                                // addresses, attempts 0 to 6 use the first, second, first and so
                                // on, and the count is passed before it is incremented.
                                String address = resolvedAddresses[reconnectAttempts % resolvedAddresses.length].getHostAddress();
                                scheduleReconnect(reconnectAttempts++, url.replaceFirst(host, address));
                            }
                        }
                    }.execute("");
                    return;
                }
            default:
                if (reachable && reconnectAttempts < reconnectDelays.length) {
                    // The attempt number passed is the value before the increment, so the first
                    // retry waits reconnectDelays[0], 500 ms.
                    scheduleReconnect(reconnectAttempts++, url);
                    return;
                }
        }

        if (listener != null) {
            client = null;
            listener.onConnectionFailed();
        }
    }

    /**
     * Maps an attempt number to its wait, or to -1 past the table: attempt 3 gives 4000, attempt 7
     * gives -1.
     */
    private int getReconnectDelay(final int connectAttemptCount) {

        if (connectAttemptCount >= reconnectDelays.length) {
            return -1; // no reconnect
        } else {
            return reconnectDelays[connectAttemptCount];
        }
    }

    private void scheduleReconnect(final int connectAttemptCount, final String url) {

        final int periodToWait = getReconnectDelay(connectAttemptCount);
        if (periodToWait == -1) {
            Log.i(ServerMessageTransport.class.getSimpleName(), "Connection failed, not performing reconnection attempt " + connectAttemptCount);
            return;
        }
        Log.d(ServerMessageTransport.class.getSimpleName(), "Connection failed, performing reconnection attempt " + connectAttemptCount + " after " + periodToWait + "ms");

        if (listener != null) {
            listener.onReconnectAttempt(connectAttemptCount, periodToWait);
        }

        // The wait is posted on the main looper, then the connect runs in a background AsyncTask
        // holding connectionLock, so it cannot overlap open while it creates a client.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(final Void... voids) {

                        // Nothing is tried if the network became unreachable during the wait;
                        // otherwise the existing client reconnects, and a cleared client yields
                        // onConnectionFailed.
                        if (reachable) {
                            connectionLock.lock();

                            try {
                                if (client != null) {
                                    client.connect();
                                } else if (listener != null) {
                                    listener.onConnectionFailed();
                                }
                            } finally {
                                connectionLock.unlock();
                            }
                        }

                        return null;
                    }
                }.execute();
            }
        }, periodToWait);

    }

    /**
     * Binary frames are ignored; only text payloads are parsed.
     */
    @Override
    public void onMessage(final byte[] data) {
    }

    @Override
    public void onError(final Exception error) {
        // Errors after disconnect become code -4 and end quietly; any other error is treated as
        // code 0, which goes through the host-lookup retry path.
        if (!closedByUser) {
            Log.e(ServerMessageTransport.class.getSimpleName(), "onError " + error, error);
            Log.w(ServerMessageTransport.class.getSimpleName(), "Exception when attempting to connect");
            onDisconnect(0, "Exception when attemping to connect");
        } else {
            onDisconnect(-4, error.getMessage());
        }
    }

    public void setTrustManager(TrustManager tm) {
        this.trustManager = tm;
    }

    public void setHostnameVerifier(HostnameVerifier hv) {
        this.hostnameVerifier = hv;
    }
}
