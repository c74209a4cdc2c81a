/*
 * Robolectric tests that the platform factory reports the build's version and an Android user
 * agent, and that User.setSessionAuthorizationToken checks a token before keeping it. The first
 * test gets a full platform from the application context and one from an Activity, which must
 * report the same version. It also gets an audio-only platform, which reports that version too but
 * has its own User object. The second test sends malformed tokens, which must be refused and leave
 * no token, then a valid one, then null, which signs out.
 */
package com.jaltatia.clientplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.jaltatia.clientplatform.api.AudioOnlyClientPlatform;
import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.ClientPlatformFactory;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.gateway.StandInGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: getting a platform and signing in with a token. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void platformReportsVersionAndUserAgent() {
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        // If the build does not set the project.version system property, getProperty gives null,
        // and the test then expects getVersion() to return null as well.
        assertEquals(System.getProperty("project.version"), platform.getVersion());
        assertEquals("Android", platform.getUserAgentBrowser());
        assertEquals(Build.VERSION.RELEASE, platform.getUserAgentVersion());

        ClientPlatform fromActivity = ClientPlatformFactory.getClientPlatformInterface(
                Robolectric.buildActivity(Activity.class).get());
        assertEquals(platform.getVersion(), fromActivity.getVersion());

        AudioOnlyClientPlatform audioOnly = ClientPlatformFactory.getAudioOnlyClientPlatformInterface(context);
        // assertNotSame compares identity only, so the two platforms need distinct User objects,
        // whatever their contents.
        assertNotSame(platform.getUser(), audioOnly.getUser());
        assertEquals(platform.getVersion(), audioOnly.getVersion());
    }

    @Test
    public void tokenIsValidatedAndNullSignsOut() {
        User user = ClientPlatformFactory.getClientPlatformInterface(context).getUser();
        String sessionId = StandInGateway.encodeSessionId("ws://127.0.0.1:8080/swift");

        // Each refused token must return false; the cases are not JSON, a missing uuid, an empty
        // defaultDomain, and a defaultDomain that is not a host name.
        assertFalse(user.setSessionAuthorizationToken("not json"));
        assertFalse(user.setSessionAuthorizationToken(
                "{\"defaultDomain\":\"example.com\",\"sessionid\":\"" + sessionId + "\"}"));
        assertFalse(user.setSessionAuthorizationToken(
                "{\"uuid\":\"u1\",\"defaultDomain\":\"\",\"sessionid\":\"" + sessionId + "\"}"));
        assertFalse(user.setSessionAuthorizationToken(
                "{\"uuid\":\"u1\",\"defaultDomain\":\"bad host!\",\"sessionid\":\"" + sessionId + "\"}"));
        // Here only the scheme differs: the sessionid decodes to an http URL instead of ws, and it
        // must be refused.
        assertFalse(user.setSessionAuthorizationToken("{\"uuid\":\"u1\",\"defaultDomain\":\"example.com\",\"sessionid\":\""
                + StandInGateway.encodeSessionId("http://127.0.0.1:8080/swift") + "\"}"));
        // None of the five refused tokens may have been stored, so nothing is kept yet.
        assertNull(user.getSessionAuthorizationToken());

        assertTrue(user.setSessionAuthorizationToken(
                "{\"uuid\":\"u1\",\"defaultDomain\":\"example.com\",\"sessionid\":\"" + sessionId + "\"}"));
        // The getter returns the sessionid value exactly as sent, still encoded, not the whole
        // JSON token.
        assertEquals(sessionId, user.getSessionAuthorizationToken());

        // A null token is accepted and signs out, clearing the stored sessionid.
        assertTrue(user.setSessionAuthorizationToken(null));
        assertNull(user.getSessionAuthorizationToken());
    }
}
