/*
 * Checks how a user gets and keeps its gateway connection. It covers sign-in with a token, the
 * callback order, refused sign-ins, reconnecting after lost sockets, connectivity broadcasts,
 * certificate acceptance and sign-out. Each test starts the gateway and creates platforms whose
 * users report to an Events recorder. It then compares the recorded callbacks with the gateway's
 * received message types, counts and open connections. platform, signIn and goOnline build on one
 * another: first a new platform with a UserListener2, then a token and getDevice, then a wait for
 * a named callback. Long idles show that nothing happens, for example that no reconnect follows a
 * sign-out.
 */
package com.jaltatia.clientplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltatia.clientplatform.api.AudioOnlyClientPlatform;
import com.jaltatia.clientplatform.api.AudioOnlyUserListener;
import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.ClientPlatformFactory;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.clientplatform.api.UserListener;
import com.jaltatia.clientplatform.api.UserListener2;
import com.jaltatia.gateway.StandInGateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 3, 4 and 5: going online and following the connection, trust, signing out. */
public class ConnectionTest extends GatewayTestBase {

    @Test
    public void goesOnline() throws Exception {
        startGateway("1");
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        User user = platform.getUser();
        Events plain = new Events();
        Events events = new Events();
        // The plain UserListener and UserListener2 must get the same two callbacks in the same
        // order.
        user.registerListener(plain.listener(UserListener.class));
        user.registerListener(events.listener(UserListener2.class));
        assertTrue(user.setSessionAuthorizationToken(gateway.token("alice", "example.com")));
        platform.getDevice();
        events.await("onServiceAvailable");
        plain.await("onServiceAvailable");
        assertEquals(Events.list("onConnectionInProgress", "onServiceAvailable"), events.snapshot());
        assertEquals(Events.list("onConnectionInProgress", "onServiceAvailable"), plain.snapshot());
        assertTrue(user.isServiceAvailable());
        await("CAPABILITIES");
        // Signing in sends exactly INITIALISE and then CAPABILITIES, leaving PONGs aside.
        assertEquals(List.of("INITIALISE", "CAPABILITIES"), types());

        // A second, audio-only platform signing in makes the gateway see a second INITIALISE and
        // CAPABILITIES pair.
        AudioOnlyClientPlatform audioOnly = ClientPlatformFactory.getAudioOnlyClientPlatformInterface(context);
        Events audioEvents = new Events();
        audioOnly.getUser().registerListener(audioEvents.listener(AudioOnlyUserListener.class));
        audioOnly.getUser().setSessionAuthorizationToken(gateway.token("bob", "example.com"));
        audioOnly.getDevice();
        audioEvents.await("onServiceAvailable");
        assertEquals(Events.list("onConnectionInProgress", "onServiceAvailable"), audioEvents.snapshot());
        assertTrue(audioOnly.getUser().isServiceAvailable());
        await("CAPABILITIES");
        assertEquals(List.of("INITIALISE", "CAPABILITIES", "INITIALISE", "CAPABILITIES"), types());
    }

    @Test
    public void listenersMayUnregisterThemselvesInACallback() throws Exception {
        startGateway("1");
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // Two listeners each remove themselves inside onServiceAvailable; both must still be
        // called, so dispatch has to tolerate removal during iteration.
        for (String name : List.of("first", "second")) {
            platform.getUser().registerListener(new UserListener() {
                @Override
                public void onServiceAvailable(User user) {
                    heard.add(name);
                    user.unregisterListener(this);
                }

                @Override
                public void onServiceUnavailable(User user) {
                }

                @Override
                public void onConnectionInProgress(User user) {
                }
            });
        }
        online(platform);
        waitUntil("both one-shot listeners", () -> heard.size() == 2);
    }

    @Test
    public void refusalsMakeTheServiceUnavailable() throws Exception {
        startGateway("1");
        Events initError = new Events();
        // Before each sign-in the gateway is told how to answer INITIALISE; each answer is paired
        // with a new platform and its own Events.
        gateway.answerInitialise(new JSONObject().put("type", "INITIALISATION_ERROR"));
        goOnline(initError, "onServiceUnavailable");
        Events systemFailure = new Events();
        gateway.answerInitialise(new JSONObject().put("type", "SYSTEM_FAILURE"));
        goOnline(systemFailure, "onCriticalError");
        Events genericError = new Events();
        gateway.answerInitialise(new JSONObject().put("type", "GENERIC_ERROR")
                .put("errorType", "FORBIDDEN").put("reasonPhrase", "Not allowed"));
        goOnline(genericError, "onCriticalError");

        // INITIALISATION_ERROR only makes the service unavailable; SYSTEM_FAILURE and
        // GENERIC_ERROR add onCriticalError after that.
        assertEquals(Events.list("onConnectionInProgress", "onServiceUnavailable"), initError.snapshot());
        List<String> critical = Events.list("onConnectionInProgress", "onServiceUnavailable", "onCriticalError");
        assertEquals(critical, systemFailure.snapshot());
        assertEquals(critical, genericError.snapshot());
        // No refused sign-in ever reached CAPABILITIES.
        assertEquals(0, gateway.count("CAPABILITIES"));
    }

    @Test
    public void reconnectsAfterALossAndGivesUpWhenRefused() throws Exception {
        startGateway("1");
        Events events = new Events();
        User user = goOnline(events, "onServiceAvailable").getUser();

        gateway.closeClients();
        events.await("onConnReestablished");
        // After the first loss the order is in-progress, lost, retry, available and then
        // re-established.
        assertEquals(Events.list("onConnectionInProgress", "onServiceAvailable", "onConnectionInProgress", "onConnLost",
                "onConnRetry", "onServiceAvailable", "onConnReestablished"), events.snapshot());
        assertTrue(user.isServiceAvailable());
        assertEquals(1, gateway.count("INITIALISE")); // nothing is resent on a reconnect

        // With connections refused, the retries end with onServiceUnavailable followed by
        // onNetworkError.
        gateway.refuseConnections(true);
        gateway.closeClients();
        events.await("onNetworkError");
        List<String> heard = events.snapshot();
        assertEquals(List.of("onServiceUnavailable", "onNetworkError"), heard.subList(heard.size() - 2, heard.size()));
        assertEquals(2, Collections.frequency(heard, "onConnLost"));
        // Counts retries over the whole test: one from the first loss plus 7 from the refused run.
        assertEquals(1 + 7, Collections.frequency(heard, "onConnRetry"));
        assertFalse(user.isServiceAvailable());
    }

    @Test
    public void connectivityBroadcastStopsAndResumesTheConnection() throws Exception {
        startGateway("1");
        Events events = new Events();
        goOnline(events, "onServiceAvailable");

        // A DISCONNECTED broadcast closes the socket and holds off reconnecting: after 20 s of
        // looper time there is still no socket and no onConnRetry.
        broadcastNetwork(false);
        waitUntil("the socket closed", () -> gateway.connected() == 0);
        idle(20000); // longer than all the reconnect delays together
        assertEquals(0, gateway.connected());
        assertFalse(events.has("onConnRetry"));

        // A CONNECTED broadcast reconnects without sending a new INITIALISE.
        broadcastNetwork(true);
        events.await("onConnReestablished");
        assertEquals(1, gateway.connected());
        assertEquals(1, gateway.count("INITIALISE"));

        gateway.closeClients(); // a later loss is still reported as one
        events.await("onConnRetry");
        assertTrue(events.has("onConnLost"));
    }

    @Test
    public void onlyAnAcceptedUntrustedCertificateConnects() throws Exception {
        // Three platforms in turn use one secure gateway: default settings, acceptance turned on
        // and then off, and acceptance left on.
        gateway = new StandInGateway("1").secure();
        gateway.start();

        Events neverCalled = new Events();
        ClientPlatform first = platform(neverCalled);
        signIn(first);
        neverCalled.await("onConnRetry"); // the TLS handshake failed
        // terminate stops the failed platform's retries before the next platform starts.
        first.getUser().terminate();

        Events withdrawn = new Events();
        ClientPlatform second = platform(withdrawn);
        second.getUser().acceptAnyCertificate(true);
        // Turning acceptance off again brings back the default refusal.
        second.getUser().acceptAnyCertificate(false);
        signIn(second);
        withdrawn.await("onConnRetry");
        second.getUser().terminate();
        // Neither refused platform got as far as INITIALISE.
        assertEquals(0, gateway.count("INITIALISE"));

        Events accepted = new Events();
        ClientPlatform third = platform(accepted);
        third.getUser().acceptAnyCertificate(true);
        signIn(third);
        accepted.await("onServiceAvailable");
        assertEquals(1, gateway.count("INITIALISE"));
        assertFalse(neverCalled.has("onServiceAvailable") || withdrawn.has("onServiceAvailable"));
    }

    @Test
    public void signsOutAndInAgain() throws Exception {
        startGateway("1");
        Events events = new Events();
        ClientPlatform platform = goOnline(events, "onServiceAvailable");
        User user = platform.getUser();
        int heard = events.snapshot().size();

        // terminate closes the socket, clears the token and stops reconnecting.
        user.terminate();
        waitUntil("the socket closed", () -> gateway.connected() == 0);
        assertFalse(user.isServiceAvailable());
        assertNull(user.getSessionAuthorizationToken());
        idle(20000); // longer than all the reconnect delays together
        assertEquals(0, gateway.connected());
        // The callback count is unchanged, so signing out sends this listener nothing.
        assertEquals(heard, events.snapshot().size());

        // Signing in again on the same platform sends a second INITIALISE.
        signIn(platform);
        waitUntil("online again", user::isServiceAvailable);
        assertEquals(2, gateway.count("INITIALISE"));

        // A null token is accepted and signs out: the socket closes and service ends.
        assertTrue(user.setSessionAuthorizationToken(null));
        waitUntil("the socket closed", () -> gateway.connected() == 0);
        assertFalse(user.isServiceAvailable());
    }

    /** A new platform whose user reports to a UserListener2 recording into events. */
    private ClientPlatform platform(Events events) {
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        platform.getUser().registerListener(events.listener(UserListener2.class));
        return platform;
    }

    private void signIn(ClientPlatform platform) {
        // The assert fails at once if the token is refused; getDevice follows the token as in
        // every sign-in here.
        assertTrue(platform.getUser().setSessionAuthorizationToken(gateway.token("alice", "example.com")));
        platform.getDevice();
    }

    /** A new platform that signs in, once its user has heard the callback. */
    private ClientPlatform goOnline(Events events, String callback) {
        ClientPlatform platform = platform(events);
        signIn(platform);
        events.await(callback);
        return platform;
    }

    private void broadcastNetwork(boolean connected) {
        // Builds a Wi-Fi NetworkInfo whose detailed and plain states agree, for the
        // CONNECTIVITY_ACTION broadcast the client reacts to.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // idle(0) lets the main looper deliver the broadcast before the caller checks anything.
        idle(0);
    }

    /** The types the gateway received, leaving out the PONGs to its greetings. */
    private List<String> types() {
        // Keeps the gateway's arrival order, so comparisons with List.of check order as well as
        // contents.
        return gateway.received().stream().map(m -> m.optString("type")).filter(t -> !t.equals("PONG")).toList();
    }
}
