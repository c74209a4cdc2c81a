// Stands in for the real SWIFT gateway, which cannot be had here. It speaks ../shared/PROTOCOL.md
// (the JSON WebSocket protocol, and POST /jaltatia/uui on the same loopback port) and plays the far
// end of calls from the dial table below. The tests and the example start it in-process; to run it
// alone: StandInGateway <port> [swift-version] [secure].
package com.jaltatia.gateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInGateway {

    /** The dialled number (user part of the SIP address) -> ERROR {errorType, reasonPhrase}. */
    private static final Map<String, String[]> DIAL_TABLE = Map.of(
            "busy", new String[] {"BUSY", "Busy Here"},
            "unknown", new String[] {"NOTFOUND", "Not Found"},
            "noanswer", new String[] {"TIMEOUT", "Request Timeout"}, // after RINGING
            "terminated", new String[] {"FAILED", "Request Terminated"},
            "unavailable", new String[] {"FAILED", "Temporarily Unavailable"},
            "nocapacity", new String[] {"FAILED", "No Media Brokers available"});
    /** Topic requests and their replies, each {topic}; TOPIC_DATA adds data, TOPIC_DELETED message. */
    private static final Map<String, String> TOPIC_REPLIES = Map.of("CREATE_TOPIC", "TOPIC_CREATED",
            "SUBSCRIBE", "SUBSCRIBED", "GET_ALL_TOPIC_DATA", "TOPIC_DATA", "DELETE_TOPIC", "TOPIC_DELETED",
            "UNSUBSCRIBE", "UNSUBSCRIBED");
    /** The sessionid substitution (PROTOCOL.md "The token"): PLAIN.charAt(i) is written CODED.charAt(i). */
    private static final String PLAIN = "/:?#[]@%$&'()*+,;=._~- "
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    private static final String CODED = "!:?#[]@%$&'()*+,;=._~- "
            + "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";
    private static final String CANDIDATE = "candidate:1 1 udp 2130706431 127.0.0.1 %d typ host";
    private static final String PASSWORD = "standin";
    private static SSLServerSocketFactory tls; // made once per JVM: keytool takes a few seconds

    private final String swiftVersion;
    private final int requestedPort;
    private boolean secure;
    private boolean verbose;
    private Server server;
    private final Timer timer = new Timer("StandInGateway", true);
    private final List<JSONObject> received = new ArrayList<JSONObject>();
    private final Map<String, Integer> awaited = new HashMap<String, Integer>();
    private final List<String[]> uui = new CopyOnWriteArrayList<String[]>();
    private final List<String> dtmf = new CopyOnWriteArrayList<String>();
    private final List<Client> clients = new CopyOnWriteArrayList<Client>();
    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
    private volatile String lastCallId;
    private volatile boolean refuseConnections;
    private volatile boolean refuseUui;
    private volatile JSONObject initialiseReply;

    /** A call the client placed. */
    private static class Call {
        String id, number;
        volatile Client client;
        volatile boolean offered, answered, established;
    }

    /** swiftVersion "1": standard ICE; "2" and up: trickle ICE. Port 0 (the default) picks a free one. */
    public StandInGateway(String swiftVersion) { this(swiftVersion, 0); }
    public StandInGateway(String swiftVersion, int port) {
        this.swiftVersion = swiftVersion;
        this.requestedPort = port;
    }

    /** Serve wss and https, with a self-signed certificate for 127.0.0.1 made at start(). */
    public StandInGateway secure() { secure = true; return this; }

    public void start() throws IOException {
        server = new Server(requestedPort);
        if (secure) {
            synchronized (StandInGateway.class) {
                tls = tls != null ? tls : selfSignedSocketFactory();
            }
            server.makeSecure(tls, null);
        }
        server.start(0, true); // read timeout 0: NanoHTTPD's default 5 s would drop idle sockets
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
        timer.cancel();
        clients.clear();
    }

    public int port() { return server.getListeningPort(); }
    public String url() { return (secure ? "wss" : "ws") + "://127.0.0.1:" + port() + "/swift"; }

    /** A session authorization token pointing at this gateway. */
    public String token(String uuid, String defaultDomain) {
        return message(null, "uuid", uuid, "defaultDomain", defaultDomain, "sessionid", encodeSessionId(url()))
                .toString();
    }

    /** The protocol's character substitution; BaseUserImpl.decodeServerAddress undoes it. */
    public static String encodeSessionId(String url) {
        StringBuilder out = new StringBuilder();
        for (char c : url.toCharArray()) {
            if (PLAIN.indexOf(c) < 0) {
                throw new IllegalArgumentException("Cannot encode '" + c + "' in " + url);
            }
            out.append(CODED.charAt(PLAIN.indexOf(c)));
        }
        return out.toString();
    }

    // ---- what the client sent

    /** Every message received (MULTIPART chunks joined), in order. */
    public synchronized List<JSONObject> received() { return new ArrayList<JSONObject>(received); }
    public synchronized int count(String type) { return ofType(type).size(); }
    /** The context-ID posts answered 200, each {callUuid, context}. */
    public List<String[]> uui() { return new ArrayList<String[]>(uui); }
    /** How many client sockets are open. */
    public int connected() { return clients.size(); }
    /** The id of the current or last call. */
    public String callId() { return lastCallId; }

    /** The next message of this type not yet returned by await (first, second, ...); null on timeout. */
    public JSONObject await(String type, long timeoutMs) { return await(type, timeoutMs, null); }

    /** As await(type, timeoutMs), running whileWaiting (e.g. idling the main looper) meanwhile. */
    public JSONObject await(String type, long timeoutMs, Runnable whileWaiting) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (this) {
                int next = awaited.getOrDefault(type, 0);
                List<JSONObject> messages = ofType(type);
                if (messages.size() > next) {
                    awaited.put(type, next + 1);
                    return messages.get(next);
                }
            }
            if (whileWaiting != null) {
                whileWaiting.run();
            }
            LockSupport.parkNanos(10_000_000L);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The DTMF codes received, in order. */
    public List<String> dtmf() { return new ArrayList<String>(dtmf); }

    private List<JSONObject> ofType(String type) {
        return received.stream().filter(m -> type.equals(m.optString("type"))).toList();
    }

    // ---- control

    /** Sends a message to every connected client. */
    public void send(JSONObject message) {
        for (Client client : clients) {
            client.send(message);
        }
    }

    /** The far end hangs up the current call: END {callId} to every connected client. */
    public void hangUp() {
        Call call = lastCallId == null ? null : calls.remove(lastCallId);
        if (call != null) {
            send(message("END", "callId", call.id));
        }
    }

    /** Closes every client's socket (close code 1001). */
    public void closeClients() {
        for (Client client : clients) {
            try {
                client.close(CloseCode.GoingAway, "Closed by the gateway", false);
            } catch (IOException e) {
                clients.remove(client); // the socket is gone anyway
            }
        }
    }

    /** While set, WebSocket handshakes are answered 503, so the client's (re)connect fails. */
    public void refuseConnections(boolean refuse) { refuseConnections = refuse; }
    /** While set (not null), INITIALISE is answered with this message instead of INITIALISATION_SUCCESS. */
    public void answerInitialise(JSONObject reply) { initialiseReply = reply; }
    /** While set, POST /jaltatia/uui is answered 403. */
    public void refuseUui(boolean refuse) { refuseUui = refuse; }

    // ---- the protocol

    private void handle(Client client, JSONObject msg) throws JSONException {
        synchronized (this) {
            received.add(msg);
        }
        String type = msg.optString("type");
        Call call = calls.get(msg.optString("callId"));
        if (call != null) {
            call.client = client; // the call goes on over a reconnected socket
        }
        if (type.equals("INITIALISE")) {
            JSONObject reply = initialiseReply;
            client.send(reply != null ? reply : message("INITIALISATION_SUCCESS", "swift-version", swiftVersion));
        } else if (TOPIC_REPLIES.containsKey(type)) {
            JSONObject reply = message(TOPIC_REPLIES.get(type), "topic", msg.optString("topic"));
            if (type.equals("GET_ALL_TOPIC_DATA")) {
                reply.put("data", new JSONObject());
            } else if (type.equals("DELETE_TOPIC")) {
                reply.put("message", "Topic deleted");
            }
            client.send(reply);
        } else if (type.equals("CONNECT")) {
            call = new Call();
            call.id = msg.optString("callId");
            call.number = dialledNumber(msg.optString("remoteAddress"));
            call.client = client;
            calls.put(call.id, call);
            lastCallId = call.id;
            if (trickle()) {
                JSONObject iceServer = message(null, "username", "standin", "credential", "standin",
                        "urls", new JSONArray().put("stun:127.0.0.1:3478"));
                client.send(message("CALL_CONFIG", "callId", call.id, "iceServers", new JSONArray().put(iceServer)));
            }
        } else if (type.equals("OFFER") && call != null) {
            offer(call, msg.optString("sdp"));
        } else if (type.equals("OK") && call != null && call.answered && !call.established) {
            call.established = true;
            client.send(message("ESTABLISHED", "callId", call.id));
        } else if (type.equals("DTMF")) {
            dtmf.add(msg.optString("code"));
        } else if (type.equals("END")) {
            calls.remove(msg.optString("callId"));
        }
        // Anything else (PONG, CAPABILITIES, ICE_CANDIDATE, ...) is only recorded.
    }

    /** The first offer rings (unless the dial table refuses the call at once); later ones are answered. */
    private void offer(Call call, String sdp) {
        String[] error = call.offered ? null : DIAL_TABLE.get(call.number);
        boolean rings = !call.offered && (error == null || error[0].equals("TIMEOUT"));
        if (rings) {
            call.client.send(message("RINGING", "callId", call.id));
        }
        call.offered = true;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (calls.get(call.id) != call) {
                    return; // ended meanwhile
                } else if (error != null) {
                    calls.remove(call.id);
                    call.client.send(message("ERROR", "callId", call.id, "errorType", error[0], "reasonPhrase", error[1]));
                    return;
                }
                call.answered = true; // the client's OK to the first answer gets ESTABLISHED
                call.client.send(message("ANSWER", "callId", call.id, "sdp", answerSdp(sdp, !trickle())));
                if (rings && trickle()) {
                    call.client.send(message("ICE_CANDIDATE", "callId", call.id, "candidate",
                            String.format(CANDIDATE, 40000), "sdpMid", firstMid(sdp), "sdpMLineIndex", 0));
                }
            }
        }, 0);
    }

    private boolean trickle() {
        return swiftVersion.matches("\\d+") && Integer.parseInt(swiftVersion) >= 2;
    }

    /** "sip:1234@example.com;calluuid=u-1" gives "1234". */
    static String dialledNumber(String address) {
        Matcher user = Pattern.compile("^(?:sips?:)?([^@;]*)").matcher(address);
        return user.find() ? user.group(1) : address;
    }

    /** The offer's m= sections in order with payload types, mid, rtpmap, the answering direction. */
    static String answerSdp(String offer, boolean withCandidates) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String direction = null; // of the current section; null before the first m= line
        String sessionDirection = "sendrecv"; // a direction above the first m= applies to all
        int port = 0;
        int sections = 0;
        for (String line : (offer + "\r\nm=end").split("\r?\n")) {
            if (line.startsWith("m=") && direction != null) { // close the previous section
                if (withCandidates && port != 0) {
                    sdp.append("a=").append(String.format(CANDIDATE, port)).append("\r\n");
                }
                sdp.append("a=").append(direction).append("\r\n");
            }
            if (line.startsWith("m=") && !line.equals("m=end")) {
                String[] parts = line.split(" ");
                port = parts[1].equals("0") ? 0 : 40000 + 2 * sections++;
                parts[1] = String.valueOf(port);
                sdp.append(String.join(" ", parts)).append("\r\nc=IN IP4 127.0.0.1\r\n");
                direction = sessionDirection;
            } else if (direction != null && (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:"))) {
                sdp.append(line).append("\r\n");
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                String answered = line.equals("a=sendonly") ? "recvonly"
                        : line.equals("a=recvonly") ? "sendonly" : line.substring(2);
                if (direction == null) {
                    sessionDirection = answered;
                } else {
                    direction = answered;
                }
            }
        }
        return sdp.toString();
    }

    private static String firstMid(String sdp) {
        Matcher mid = Pattern.compile("(?m)^a=mid:(\\S+)").matcher(sdp);
        return mid.find() ? mid.group(1) : "0";
    }

    /** {"type": type, key: value, ...}; a null type leaves "type" out. */
    private static JSONObject message(String type, Object... keysAndValues) {
        try {
            JSONObject json = type == null ? new JSONObject() : new JSONObject().put("type", type);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- transport

    /** A key pair and self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static SSLServerSocketFactory selfSignedSocketFactory() throws IOException {
        File file = File.createTempFile("standin-gateway", ".p12");
        file.delete(); // keytool wants to create it
        try {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD.toCharArray());
            return NanoHTTPD.makeSSLSocketFactory(store, keys);
        } catch (InterruptedException | java.security.GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    private class Server extends NanoWSD {
        Server(int port) { super("127.0.0.1", port); }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session) && refuseConnections) {
                return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "Refused");
            }
            return super.serve(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) { return new Client(handshake); }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            Map<String, List<String>> parameters = session.getParameters();
            Response.Status status = Response.Status.OK;
            if (!session.getUri().equals("/jaltatia/uui")) {
                status = Response.Status.NOT_FOUND;
            } else if (session.getMethod() != Method.POST) {
                status = Response.Status.METHOD_NOT_ALLOWED;
            } else if (!parameters.containsKey("callUuid") || !parameters.containsKey("context")) {
                status = Response.Status.BAD_REQUEST;
            } else if (refuseUui) {
                status = Response.Status.FORBIDDEN;
            } else {
                uui.add(new String[] {parameters.get("callUuid").get(0), parameters.get("context").get(0)});
            }
            return newFixedLengthResponse(status, "text/plain", status.getDescription());
        }
    }

    /** One client socket: PING on open, MULTIPART chunks joined, each message handled. */
    private class Client extends NanoWSD.WebSocket {
        private final StringBuilder chunks = new StringBuilder();
        private int lastChunk;

        Client(NanoHTTPD.IHTTPSession handshake) { super(handshake); }

        @Override
        protected void onOpen() {
            clients.add(this);
            send(message("PING"));
        }

        @Override
        protected void onClose(CloseCode code, String reason, boolean byRemote) { clients.remove(this); }
        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) { receive(frame.getTextPayload()); }
        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) { }
        @Override
        protected void onException(IOException exception) { }

        private void receive(String text) {
            if (verbose) {
                System.out.println("gateway <- " + text);
            }
            try {
                JSONArray messages = text.trim().startsWith("[") ? new JSONArray(text)
                        : new JSONArray().put(new JSONObject(text));
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject msg = messages.getJSONObject(i);
                    int chunk = msg.optInt("multipartID");
                    if (!msg.optString("type").equals("MULTIPART")) {
                        handle(this, msg);
                    } else if (chunk == 1 || chunk == lastChunk + 1) {
                        chunks.setLength(chunk == 1 ? 0 : chunks.length());
                        chunks.append(msg.optString("content"));
                        lastChunk = chunk == msg.optInt("finalMultipartID") ? 0 : chunk;
                        if (lastChunk == 0) {
                            receive(chunks.toString());
                        }
                    }
                }
            } catch (JSONException e) {
                System.err.println("StandInGateway: unreadable message " + text);
            }
        }

        void send(JSONObject msg) {
            if (verbose) {
                System.out.println("gateway -> " + msg);
            }
            try {
                send(msg.toString());
            } catch (IOException e) {
                System.err.println("StandInGateway: send failed: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Arguments: <port> [swift-version, default 1] [secure]
        StandInGateway gateway = new StandInGateway(args.length > 1 ? args[1] : "1", Integer.parseInt(args[0]));
        gateway.secure = args.length > 2 && args[2].equals("secure");
        gateway.verbose = true;
        gateway.start();
        System.out.println("Stand-in gateway at " + gateway.url());
        System.out.println("Token: " + gateway.token("user-1", "example.com"));
        Thread.currentThread().join();
    }
}
