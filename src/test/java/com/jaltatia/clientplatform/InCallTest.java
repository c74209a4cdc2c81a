/*
 * Tests in-call controls, the context ID and the call topic against the gateway. newSession signs
 * in and fills the user, device and session fields, leaving an unstarted session to 1234 that
 * reports to the shared events. establishedCall also starts that session and waits for it to be
 * established. Tests then act through the session or, as the far end, through farEnd and
 * gateway.send. They check listener arguments, messages the gateway received (await), and engine
 * objects read through reflection or BaseUserImpl. Every helper besides newSession needs the
 * fields it sets.
 */
package com.jaltatia.clientplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.ClientPlatformFactory;
import com.jaltatia.clientplatform.api.DTMFType;
import com.jaltatia.clientplatform.api.Device;
import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.SessionError;
import com.jaltatia.clientplatform.api.SessionListener2;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.clientplatform.impl.BaseUserImpl;
import com.jaltatia.clientplatform.impl.VideoSurfaceImpl;
import com.jaltatia.vivaldi.internal.Call;
import com.jaltatia.vivaldi.internal.CallListener;
import com.jaltatia.vivaldi.internal.LocalMediaManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.acbrtc.MediaStream;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 8, 9 and 10: in-call controls, the context ID and the call topic, mostly during an established call. */
public class InCallTest extends GatewayTestBase {

    /**
     * An SDP offer with a single audio section and no video section, used as the far end's
     * re-offer.
     */
    private static final String AUDIO_ONLY_OFFER = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 40000 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=mid:audio\r\na=sendrecv\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n";

    /**
     * One listener per test instance records every session callback. count reads it under the same
     * lock.
     */
    private final Events events = new Events();
    private User user;
    private Device device;
    private Session session;

    /** Signs in against a fresh stand-in gateway and creates a session (not yet started). */
    private Session newSession() throws Exception {
        startGateway("1");
        grantMedia();
        addCameras();
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        user = platform.getUser();
        device = online(platform);
        session = user.createSession();
        session.registerListener(events.listener(SessionListener2.class));
        session.setRemoteAddress("1234");
        return session;
    }

    private Session establishedCall() throws Exception {
        newSession().start();
        events.await("onSessionEstablished");
        return session;
    }

    /** The call's calluuid as CONNECT carried it: <uuid>-<n>. */
    private String callUuid() {
        // Returns the text after ";calluuid=" in the remoteAddress of the CONNECT message.
        String address = await("CONNECT").optString("remoteAddress");
        return address.substring(address.indexOf(";calluuid=") + ";calluuid=".length());
    }

    /** The local stream as the library's LocalMediaManager holds it. */
    private static MediaStream localStream() throws Exception {
        Field field = LocalMediaManager.class.getDeclaredField("localStream");
        field.setAccessible(true);
        // Reads the private field of the LocalMediaManager singleton, which holds the call's local
        // tracks.
        return (MediaStream) field.get(LocalMediaManager.getInstance());
    }

    /** Sends, as the far end, a message about the current call. */
    private void farEnd(String type, Object... keysAndValues) throws Exception {
        // Every far-end message carries the gateway's current call ID. The extra arguments
        // alternate key and value, so farEnd("DISPLAYNAME", "displayName", "Bob") adds one key,
        // while an odd count throws ArrayIndexOutOfBoundsException.
        JSONObject message = new JSONObject().put("type", type).put("callId", gateway.callId());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        gateway.send(message);
    }

    private int count(String callback) {
        // The lock is the Events monitor that the recording proxy holds while it appends.
        synchronized (events) {
            return (int) events.names.stream().filter(callback::equals).count();
        }
    }

    @Test
    public void muteAndVideoControlsReachListenersTracksAndViews() throws Exception {
        VideoSurfaceImpl local = new VideoSurfaceImpl(context);
        VideoSurfaceImpl remote = new VideoSurfaceImpl(context);
        // The views are given to the device before start, so the call attaches them as it is set
        // up.
        newSession();
        device.setLocalVideoView(local);
        device.setRemoteVideoView(remote);
        session.start();
        events.await("onSessionEstablished");
        MediaStream stream = localStream();

        session.muteAudio(true);
        // Mute callbacks are checked straight after the call with no wait, so they are delivered
        // synchronously.
        assertArrayEquals(new Object[] {session, true}, events.argsOf("onSessionAudioMuteStatusChanged"));
        assertTrue(session.isAudioMuted());
        // Muting audio disables the local audio track itself, and unmuting enables it again.
        assertFalse(stream.audioTracks.getFirst().enabled());
        session.muteAudio(false);
        assertArrayEquals(new Object[] {session, false}, events.argsOf("onSessionAudioMuteStatusChanged"));
        assertFalse(session.isAudioMuted());
        assertTrue(stream.audioTracks.getFirst().enabled());

        session.muteVideo(true);
        assertArrayEquals(new Object[] {session, true}, events.argsOf("onSessionVideoMuteStatusChanged"));
        assertTrue(session.isVideoMuted());
        assertFalse(stream.videoTracks.getFirst().enabled());
        session.muteVideo(false);
        assertArrayEquals(new Object[] {session, false}, events.argsOf("onSessionVideoMuteStatusChanged"));
        assertFalse(session.isVideoMuted());
        assertTrue(stream.videoTracks.getFirst().enabled());

        session.enableVideo(false);
        // enableVideo takes effect through the main looper, so the test idles before checking the
        // track and the visibility of both inner surfaces.
        idle(10);
        assertFalse(session.isVideoEnabled());
        assertFalse(stream.videoTracks.getFirst().enabled());
        assertEquals(View.INVISIBLE, local.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, remote.getChildAt(0).getVisibility());
        session.enableVideo(true);
        idle(10);
        assertTrue(session.isVideoEnabled());
        assertTrue(stream.videoTracks.getFirst().enabled());
        assertEquals(View.VISIBLE, local.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, remote.getChildAt(0).getVisibility());
        session.end();
    }

    @Test
    public void holdResumeDtmfAndCallTime() throws Exception {
        newSession();
        // The value -1 means the call has not started.
        assertEquals(-1, session.getCallTimeElapsed());
        session.start();
        events.await("onSessionEstablished");
        // The call's first OFFER and OK are drained here, so the next OFFER awaited is the hold
        // offer.
        await("OFFER");
        await("OK");

        // Hold offers every section inactive; resume offers them sendrecv again.
        session.hold();
        String held = await("OFFER").optString("sdp");
        // The SDP is the assertion message, so a failure prints it.
        assertTrue(held, held.contains("a=inactive") && !held.contains("sendrecv"));
        await("OK"); // the client acknowledged the gateway's ANSWER to the hold
        session.resume();
        String resumed = await("OFFER").optString("sdp");
        assertTrue(resumed, resumed.contains("a=sendrecv") && !resumed.contains("inactive"));

        session.sendDTMF(DTMFType.ONE);
        session.sendDTMF(DTMFType.POUND);
        session.sendDTMF(DTMFType.A);
        // Digits are sent asynchronously. The gateway receives them in order, with POUND as "#".
        waitUntil("three DTMF digits", () -> gateway.dtmf().size() == 3);
        assertEquals(Arrays.asList("1", "#", "A"), gateway.dtmf());

        long during = session.getCallTimeElapsed();
        assertTrue(during >= 0);
        // The call time starts at zero or more and keeps growing while the call lasts.
        waitUntil("the call time to grow", () -> session.getCallTimeElapsed() > during);
        session.end();
        assertCallTimeStopped(session);
    }

    @Test
    public void farEndDisplayNameAndQuality() throws Exception {
        establishedCall();

        farEnd("DISPLAYNAME", "displayName", "Bob");
        events.await("onSessionRemoteDisplayNameChanged");
        assertArrayEquals(new Object[] {session, "Bob"}, events.argsOf("onSessionRemoteDisplayNameChanged"));
        // A display name from the far end also fires an address change from null to "Bob".
        assertArrayEquals(new Object[] {session, null, "Bob"}, events.argsOf("onSessionRemoteAddressChanged"));
        assertEquals("Bob", session.getRemoteDisplayName());

        // The engine reports 250 packets received and 2 lost per poll: 99% received, and
        // CallQualityCalculator maps 1% unreceived to 100 - 95 / 11 = 92.
        events.await("onQualityChanged");
        assertArrayEquals(new Object[] {session, 92}, events.argsOf("onQualityChanged"));
        session.end();
        // Ending the session clears the remote display name.
        assertNull(session.getRemoteDisplayName());
    }

    @Test
    public void remoteHoldAndRemoteOfferWithoutVideo() throws Exception {
        establishedCall();
        // Reaches the engine's Call for the first remote stream, so that hold events can be heard
        // at that level.
        Call call = ((BaseUserImpl) user).getUC().getSession().getRemoteStreams().get(0);
        Events callEvents = new Events();
        call.addListener(callEvents.listener(CallListener.class));

        farEnd("REMOTE_HELD");
        callEvents.await("onRemoteHeld");
        farEnd("REMOTE_UNHELD");
        callEvents.await("onRemoteUnheld");

        // No removal has been reported before the audio-only re-offer.
        assertFalse(events.has("onSessionVideoRemovedRemotely"));
        farEnd("OFFER", "remoteParty", "sip:1234@example.com", "sdp", AUDIO_ONLY_OFFER);
        // The client's answer to the re-offer has an audio section and no video section, and the
        // session reports that video was removed remotely.
        String answer = await("ANSWER").optString("sdp");
        assertTrue(answer, answer.contains("m=audio") && !answer.contains("m=video"));
        events.await("onSessionVideoRemovedRemotely");
        session.end();
    }

    @Test
    public void contextIdIsPostedAndARefusalFailsTheSession() throws Exception {
        establishedCall();
        String callUuid = callUuid();

        session.setContextId("ticket-42");
        // One post reaches the gateway, pairing the call's UUID with the context ID. A successful
        // post does not fail the session.
        waitUntil("the context ID post", () -> gateway.uui().size() == 1);
        assertArrayEquals(new String[] {callUuid, "ticket-42"}, gateway.uui().get(0));
        assertFalse(events.has("onSessionFailed"));

        // Once the gateway refuses, the next post fails the session with NO_UUI_HEADER. The client
        // then sends END, and the session ends.
        gateway.refuseUui(true);
        session.setContextId("ticket-43");
        events.await("onSessionFailed");
        assertArrayEquals(new Object[] {session, SessionError.NO_UUI_HEADER}, events.argsOf("onSessionFailed"));
        await("END");
        events.await("onSessionEnded");
    }

    @Test
    public void contextIdSetBeforeStartIsPostedBeforeTheCallIsDialled() throws Exception {
        newSession();
        AtomicBoolean dialledFirst = new AtomicBoolean();
        // The post's background task begins 200 ms late, as on a busy device.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            // After a 200 ms delay, the task records whether CONNECT has already reached the
            // gateway before the post runs. false means start waited for the post.
            LockSupport.parkNanos(200_000_000L);
            dialledFirst.set(gateway.count("CONNECT") > 0);
            task.run();
        }).start());
        session.setContextId("ticket-7");
        session.start();
        events.await("onSessionEstablished");
        assertFalse(dialledFirst.get());
        // The post still carries the context ID set before start.
        assertEquals("ticket-7", gateway.uui().get(0)[1]);
    }

    @Test
    public void callTopicReportsRedirectAndQueueAndIsDeletedOnEnd() throws Exception {
        establishedCall();
        // The topic name is a fixed prefix followed by the call's UUID.
        String topic = "vivaldi:" + callUuid();
        // The client creates the topic, subscribes to it, and then asks for all of its data, in
        // that order.
        assertEquals(topic, await("CREATE_TOPIC").optString("topic"));
        assertEquals(topic, await("SUBSCRIBE").optString("topic"));
        assertEquals(topic, await("GET_ALL_TOPIC_DATA").optString("topic"));
        // A refused send leaves the topic subscribed: the messages below still arrive.
        gateway.send(new JSONObject().put("type", "SEND_MESSAGE_ERROR").put("topic", topic)
                .put("message", "Refused").put("original_message", "hello"));

        // A topic message of "181" reports a redirect, and "182" below reports queueing.
        gateway.send(new JSONObject().put("type", "TOPIC_MESSAGE").put("topic", topic).put("message", "181"));
        events.await("onSessionRedirected");
        gateway.send(new JSONObject().put("type", "TOPIC_MESSAGE").put("topic", topic).put("message", "hello"));
        gateway.send(new JSONObject().put("type", "TOPIC_MESSAGE").put("topic", topic).put("message", "183"));
        gateway.send(new JSONObject().put("type", "TOPIC_MESSAGE").put("topic", topic).put("message", "182"));
        events.await("onSessionQueued");
        // Other text and other codes give nothing: "hello" and "183" added no second callback.
        assertEquals(1, count("onSessionRedirected"));
        assertEquals(1, count("onSessionQueued"));

        session.end();
        // Ending the session deletes the call's topic.
        assertEquals(topic, await("DELETE_TOPIC").optString("topic"));
    }
}
