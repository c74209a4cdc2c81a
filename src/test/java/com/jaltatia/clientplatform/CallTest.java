/*
 * Drives whole calls against the gateway started by startGateway and checks both ends. On the
 * client side it checks session states and listener callbacks. On the gateway side it checks the
 * messages received, such as CONNECT, OFFER, END and ICE_CANDIDATE. Each test signs in, dials and
 * waits on Events or on a gateway message, then asserts. The states proxy ties each callback to
 * the session state at that moment, and media pulls one SDP m= line out of an offer to see which
 * streams were offered. The failure table runs its rows in sequence on one user, so each row must
 * leave the phone cleared before the next dial.
 */
package com.jaltatia.clientplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.jaltatia.clientplatform.api.AudioOnlyClientPlatform;
import com.jaltatia.clientplatform.api.AudioOnlySession;
import com.jaltatia.clientplatform.api.AudioOnlySessionListener;
import com.jaltatia.clientplatform.api.AudioOnlyUser;
import com.jaltatia.clientplatform.api.AudioOnlyUserListener;
import com.jaltatia.clientplatform.api.BaseSession;
import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.ClientPlatformFactory;
import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.SessionError;
import com.jaltatia.clientplatform.api.SessionListener2;
import com.jaltatia.clientplatform.api.SessionState;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.clientplatform.impl.BaseUserImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 6, 7 and 13: placing, ringing, establishing and ending calls; the failures; a phone call ending a call. */
public class CallTest extends GatewayTestBase {

    /**
     * Permissions and cameras are set up before the platform is created and brought online, so the
     * returned user is ready to dial a video call. The version string is passed through to
     * startGateway unchanged.
     */
    private User signIn(String swiftVersion) throws Exception {
        startGateway(swiftVersion);
        grantMedia();
        addCameras();
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        online(platform);
        return platform.getUser();
    }

    /** A listener that logs each callback with the session's state at that moment. */
    @SuppressWarnings("unchecked")
    private static <T> T states(Class<T> type, List<String> log) {
        // Each entry pairs the callback name with the state read inside the callback, for example
        // "onSessionEstablished ESTABLISHED". This shows whether the state had already changed
        // when the listener ran. Every other callback's first argument must be a BaseSession, or
        // the cast throws.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                default:
                    log.add(method.getName() + " " + ((BaseSession) args[0]).getState());
                    return null;
            }
        });
    }

    /**
     * Returns the first SDP media line of the kind, for example the "m=video ..." line. It returns
     * null when no line matches, including when the offer has no sdp. The trailing space stops
     * "audio" from matching a longer kind that starts with it.
     */
    private static String media(JSONObject offer, String kind) {
        for (String line : offer.optString("sdp").split("\r\n")) {
            if (line.startsWith("m=" + kind + " ")) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void videoCallRingsEstablishesAndEnds() throws Exception {
        User user = signIn("1");
        Session session = user.createSession();
        assertEquals(SessionState.IDLE, session.getState());
        Events events = new Events();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        session.registerListener(events.listener(SessionListener2.class));
        // Two listeners on one session: events is used for waiting, and log records the state at
        // each callback.
        session.registerListener(states(SessionListener2.class, log));
        session.setRemoteAddress("1234");
        session.start();
        // start() moves the state to INITIATING synchronously, before any gateway reply.
        assertEquals(SessionState.INITIATING, session.getState());

        // The dialled number reaches the gateway as a SIP URI in the user's example.com domain,
        // with a calluuid parameter.
        assertEquals("sip:1234@example.com;calluuid=alice-1", await("CONNECT").getString("remoteAddress"));
        JSONObject offer = await("OFFER");
        // A zero port marks a disabled stream in SDP, so these two checks require that both audio
        // and video are offered live.
        assertFalse(media(offer, "audio").startsWith("m=audio 0 "));
        assertFalse(media(offer, "video").startsWith("m=video 0 "));
        events.await("onSessionEstablished");
        // The log pins down the order (ringing before established) and shows the state had already
        // moved when each callback ran.
        assertEquals(Events.list("onSessionRemoteAlerting REMOTE_ALERTING", "onSessionEstablished ESTABLISHED"), log);
        assertEquals(SessionState.ESTABLISHED, session.getState());

        session.end();
        await("END");
        events.await("onSessionEnded");
        assertEquals(SessionState.ENDED, session.getState());
    }

    @Test
    public void audioOnlyCallOffersNoVideo() throws Exception {
        // Signs in by hand rather than through signIn, because the audio-only platform has its own
        // user and listener types; no cameras are added.
        startGateway("1");
        grantMedia();
        AudioOnlyClientPlatform platform = ClientPlatformFactory.getAudioOnlyClientPlatformInterface(context);
        AudioOnlyUser user = platform.getUser();
        Events userEvents = new Events();
        user.registerListener(userEvents.listener(AudioOnlyUserListener.class));
        user.setSessionAuthorizationToken(gateway.token("bob", "example.com"));
        platform.getDevice();
        userEvents.await("onServiceAvailable");

        AudioOnlySession session = user.createSession();
        Events events = new Events();
        session.registerListener(events.listener(AudioOnlySessionListener.class));
        session.setRemoteAddress("1234");
        session.start();
        String video = media(await("OFFER"), "video");
        // The offer must have either no video line at all or one with port 0.
        assertTrue(video, video == null || video.startsWith("m=video 0 "));
        events.await("onSessionEstablished");
        // Exactly these two callbacks in this order; any failure or extra callback up to this
        // point breaks the equality.
        assertEquals(Events.list("onSessionRemoteAlerting", "onSessionEstablished"), events.snapshot());
        session.end();
        events.await("onSessionEnded");
        assertEquals(SessionState.ENDED, session.getState());
    }

    @Test
    public void farEndHangsUp() throws Exception {
        User user = signIn("1");
        Events events = new Events();
        Session session = dial(user, "1234", events);
        events.await("onSessionEstablished");
        // The far side ends the call: the session must reach ENDED without end() being called, and
        // its call timer must stop.
        gateway.hangUp();
        events.await("onSessionEnded");
        assertEquals(SessionState.ENDED, session.getState());
        assertCallTimeStopped(session);
    }

    @Test
    public void trickleIceCallExchangesCandidatesOnceEstablished() throws Exception {
        // The gateway is started with version "2" here, and candidates are expected only after the
        // call is set up.
        User user = signIn("2");
        Events events = new Events();
        Session session = dial(user, "1234", events);
        events.await("onSessionEstablished");
        assertEquals(SessionState.ESTABLISHED, session.getState());
        JSONObject candidate = await("ICE_CANDIDATE");
        assertEquals(gateway.callId(), candidate.getString("callId"));
        List<JSONObject> received = gateway.received();
        List<String> types = received.stream().map(m -> m.optString("type")).toList();
        // The first OK the gateway received must come before the candidate in the same received
        // list.
        assertTrue(types.toString(), types.indexOf("OK") < received.indexOf(candidate));
    }

    @Test
    public void dialTableFailures() throws Exception {
        User user = signIn("1");
        // Each row gives the number to dial, the expected SessionError and the callback that must
        // report it. For example, "busy" must raise onDialError and then onSessionFailed, both
        // with BUSY as the second argument.
        Object[][] cases = {
            {"busy", SessionError.BUSY, "onDialError"},
            {"unknown", SessionError.NOT_FOUND, "onDialError"},
            {"noanswer", SessionError.TIMEOUT, "onDialError"},
            {"terminated", SessionError.REQUEST_TERMINATED, "onCallError"},
            {"unavailable", SessionError.TEMPORARILY_UNAVAILABLE, "onCallError"},
            {"nocapacity", SessionError.CAPACITY_REACHED, "onCapacityReached"},
        };
        // All rows reuse one signed-in user and one gateway, each row with fresh Events.
        for (Object[] c : cases) {
            Events events = new Events();
            Session session = dial(user, (String) c[0], events);
            events.await((String) c[2]);
            waitUntil(c[0] + " failed", () -> events.has("onSessionFailed"));
            assertEquals(c[0] + " " + events, c[1], events.argsOf("onSessionFailed")[1]);
            // For capacity only the callback's arrival is checked, not its arguments.
            if (!c[2].equals("onCapacityReached")) {
                assertEquals(c[1], events.argsOf((String) c[2])[1]);
            }
            assertEquals(SessionState.FAILED, session.getState());
            // Every failed dial also shows up as an END at the gateway.
            await("END");
            // The failure is reported before the call is dropped (PhoneImpl.handleError); until then a start fails IN_PROGRESS.
            waitUntil("the call is cleared", () -> ((BaseUserImpl) user).getUC().getSession().getRemoteStreams().isEmpty());
        }
    }

    @Test
    public void secondSessionDuringCallFailsInProgress() throws Exception {
        User user = signIn("1");
        Events first = new Events();
        Session call = dial(user, "1234", first);
        first.await("onSessionEstablished");

        Events second = new Events();
        // A second dial during an established call fails with IN_PROGRESS without reaching the
        // gateway: CONNECT stays at 1 and the first call stays up.
        dial(user, "5678", second);
        second.await("onSessionFailed");
        assertEquals(SessionError.IN_PROGRESS, second.argsOf("onSessionFailed")[1]);
        assertEquals(1, gateway.count("CONNECT"));
        assertEquals(SessionState.ESTABLISHED, call.getState());
    }

    @Test
    public void mediaFailuresAndAudioOnlyRetry() throws Exception {
        User user = signIn("1");
        // With the microphone denied, start fails with onGetMediaError and then
        // MICROPHONE_UNAVAILABLE.
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Events noMicrophone = new Events();
        dial(user, "1234", noMicrophone);
        noMicrophone.await("onSessionFailed");
        assertTrue(noMicrophone.has("onGetMediaError"));
        assertEquals(SessionError.MICROPHONE_UNAVAILABLE, noMicrophone.argsOf("onSessionFailed")[1]);
        // The failed start gives back the audio routing it took.
        assertFalse(context.getSystemService(AudioManager.class).isSpeakerphoneOn());
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)).isEmpty());

        // grantMedia restores both permissions before only the camera is denied, so the second
        // failure is the camera's alone.
        grantMedia();
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        Events noCamera = new Events();
        Session video = dial(user, "1234", noCamera);
        noCamera.await("onSessionFailed");
        assertTrue(noCamera.has("onGetMediaError"));
        assertEquals(SessionError.CAMERA_UNAVAILABLE, noCamera.argsOf("onSessionFailed")[1]);
        assertEquals(SessionState.FAILED, video.getState());
        // Neither media failure got as far as sending CONNECT.
        assertEquals(0, gateway.count("CONNECT"));

        // A new session with video turned off before start succeeds even though the camera is
        // still denied.
        Session audio = user.createSession();
        Events retried = new Events();
        audio.registerListener(retried.listener(SessionListener2.class));
        audio.enableVideo(false);
        audio.setRemoteAddress("1234");
        audio.start();
        String offered = media(await("OFFER"), "video");
        assertTrue(offered, offered == null || offered.startsWith("m=video 0 "));
        retried.await("onSessionEstablished");
        assertFalse(retried.has("onSessionFailed"));
    }

    @Test
    public void phoneCallEndsTheCall() throws Exception {
        User user = signIn("1");
        Events events = new Events();
        Session session = dial(user, "1234", events);
        events.await("onSessionEstablished");
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // Waits for the client's phone-state listener, since state changes set earlier would reach
        // no one.
        waitUntil("the phone state listener", () -> shadowOf(telephony).getListener() != null);

        // Ringing alone leaves the call up; only the move to OFFHOOK ends it and sends END.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals(SessionState.ESTABLISHED, session.getState());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        await("END");
        events.await("onSessionEnded");
        assertEquals(SessionState.ENDED, session.getState());
    }
}
