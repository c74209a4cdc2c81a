// A small replacement for the com.codebutler android-websockets client, which no registry serves.
// It keeps only the members ServerMessageTransport calls and hands the work to Java-WebSocket
// (org.java-websocket:Java-WebSocket).
package com.codebutler.android_websockets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A WebSocket client that can connect again after a failure or a close. Each connect() opens a
 * fresh Java-WebSocket connection, since one of those cannot be reused once closed.
 *
 * <p>What the listener hears, once per connect(): onConnect when the socket opens, then each
 * message, then onDisconnect(code, reason) when an open socket closes. A connect that never
 * opens reports onError(cause) instead. After disconnect() nothing more is reported. Callbacks
 * run on the connection's own thread.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;

    // Static as in the original library: they apply to every client's next connect().
    private static volatile TrustManager trustManager;
    private static volatile HostnameVerifier hostnameVerifier;

    private final URI uri;
    private final Listener listener;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private volatile Connection current;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
    }

    /** Trust manager for wss connections, or null for the platform's default trust. */
    public static void setTrustManager(TrustManager tm) {
        trustManager = tm;
    }

    /**
     * Host name check for wss connections. With null the TLS layer checks the name against the
     * certificate itself (endpoint identification "HTTPS").
     */
    public static void setHostnameVerifier(HostnameVerifier hv) {
        hostnameVerifier = hv;
    }

    /** Starts connecting in the background; also used to reconnect. */
    public synchronized void connect() {
        Connection old = current;
        if (old != null) {
            old.dropped = true;
            old.close();
        }
        Connection connection = new Connection(uri, headers);
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                TrustManager tm = trustManager;
                context.init(null, tm == null ? null : new TrustManager[] {tm}, null);
                connection.setSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                current = null;
                listener.onError(e);
                return;
            }
        }
        current = connection;
        connection.connect();
    }

    /** Closes the socket. The listener hears nothing more from it. */
    public synchronized void disconnect() {
        Connection connection = current;
        current = null;
        if (connection != null) {
            connection.dropped = true;
            connection.close();
        }
    }

    public boolean isConnected() {
        Connection connection = current;
        return connection != null && connection.isOpen();
    }

    /** Sends a text frame; a message sent while not connected is lost. */
    public void send(String message) {
        Connection connection = current;
        try {
            if (connection != null) {
                connection.send(message);
                return;
            }
        } catch (WebsocketNotConnectedException e) {
            // closed meanwhile
        }
        System.err.println("WebSocketClient: not connected, message dropped");
    }

    /** One connection attempt, reporting to the listener at most one end (error or disconnect). */
    private class Connection extends org.java_websocket.client.WebSocketClient {
        private final HostnameVerifier verifier = hostnameVerifier;
        volatile boolean dropped;
        private volatile boolean opened;
        private volatile Exception failure;

        Connection(URI uri, Map<String, String> headers) {
            super(uri, new Draft_6455(), headers, CONNECT_TIMEOUT_MS);
            setDaemon(true);
        }

        @Override
        protected void onSetSSLParameters(SSLParameters parameters) {
            if (verifier == null) {
                super.onSetSSLParameters(parameters); // the TLS layer checks the host name
            } else {
                parameters.setEndpointIdentificationAlgorithm(null); // the given verifier decides
            }
            // Finish the TLS handshake here, so that a failure reaches onError with its cause and
            // the verifier is asked before the WebSocket handshake goes out. Java-WebSocket turns
            // a throw here into onError and onClose.
            SSLSocket socket = (SSLSocket) getSocket();
            try {
                socket.setSSLParameters(parameters);
                socket.startHandshake();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (verifier != null && !verifier.verify(uri.getHost(), socket.getSession())) {
                throw new UncheckedIOException(new SSLPeerUnverifiedException(
                        "Host name " + uri.getHost() + " was not verified"));
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (dropped) {
                close();
                return;
            }
            opened = true;
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            if (!dropped) {
                listener.onMessage(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (!dropped) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }
        }

        @Override
        public void onError(Exception error) {
            // Java-WebSocket follows a failure with onClose, which reports it. Errors on an open
            // socket (including exceptions thrown by the listener) only get logged here.
            if (error instanceof UncheckedIOException) {
                error = ((UncheckedIOException) error).getCause();
            }
            if (opened) {
                System.err.println("WebSocketClient: error on an open socket");
                error.printStackTrace();
            } else {
                failure = error;
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (dropped) {
                return;
            }
            dropped = true;
            if (opened) {
                listener.onDisconnect(code, reason);
            } else {
                listener.onError(failure != null ? failure
                        : new IOException("WebSocket connection to " + uri + " failed: " + reason));
            }
        }
    }
}
