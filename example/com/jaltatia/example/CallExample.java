/*
 * Runs one complete client session on Robolectric's main looper and prints everything that
 * happens. The Android side is faked first: permissions, cameras and a JSON token that carries the
 * gateway URL. Then it signs in, dials, uses the call controls and signs out. Listener callbacks
 * come from printing, a reflective proxy that prints each callback. Every wait goes through
 * waitFor and letRun. These advance the looper's fake clock in 100 ms steps while sleeping briefly
 * in real time, so background threads can reply. A StandInGateway is kept only when this code
 * started it; it is then asked for the DTMF it heard and stopped at the end.
 */
package com.jaltatia.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.ClientPlatformFactory;
import com.jaltatia.clientplatform.api.DTMFType;
import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.SessionListener2;
import com.jaltatia.clientplatform.api.SessionState;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.clientplatform.api.UserListener2;
import com.jaltatia.gateway.StandInGateway;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * What an app does with the library: get the platform, sign in, place a call, use the controls,
 * end it and sign out, printing every callback. Robolectric is the Android host here, so this runs
 * through its JUnit runner (see README). -Dnumber picks the number to dial (default 1234);
 * -Dgateway=ws://host:port/path uses that gateway instead of starting the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    /**
     * Runs as one long JUnit test with no assertions, so it passes unless a call throws.
     */
    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The host's part: the user granted the permissions, and the device has two cameras.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Camera ids 0 and 1 get facing 0 and 1, which are Camera.CameraInfo.CAMERA_FACING_BACK
        // and CAMERA_FACING_FRONT, so the device has one back and one front camera.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }

        // Stays null when a gateway URL is given; later steps use that null to skip the far-end
        // DTMF check and the stop.
        StandInGateway gateway = null;
        String url = System.getProperty("gateway");
        if (url == null || url.isEmpty()) {
            gateway = new StandInGateway("1");
            gateway.start();
            url = gateway.url();
        }
        System.out.println("Gateway: " + url);
        // The gateway URL reaches the platform only inside this token, as the sessionid produced
        // by encodeSessionId.
        JSONObject token = new JSONObject().put("uuid", "example-user").put("defaultDomain", "example.com")
                .put("sessionid", StandInGateway.encodeSessionId(url));

        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        System.out.println("Platform version " + platform.getVersion());
        User user = platform.getUser();
        // Registered before the token is set, so the connection callbacks caused by signing in are
        // printed too.
        user.registerListener(printing(UserListener2.class));
        user.setSessionAuthorizationToken(token.toString());
        // The returned device is not used; it is fetched after the token, in the same order as the
        // tests' sign-in.
        platform.getDevice();
        // waitFor gives up silently after 10 s, so without service the example carries on
        // regardless.
        waitFor(user::isServiceAvailable);

        Session session = user.createSession();
        session.registerListener(printing(SessionListener2.class));
        session.setRemoteAddress(System.getProperty("number", "1234"));
        // Printed before and after start, which the tests show as IDLE and then INITIATING.
        printState(session);
        session.start();
        printState(session);
        // FAILED is included so a refused call stops the wait at once instead of after the full 10
        // s.
        waitFor(() -> session.getState() == SessionState.ESTABLISHED || session.getState() == SessionState.FAILED);
        printState(session);

        // Only an established call gets the controls; a failed one goes straight to sign-out.
        if (session.getState() == SessionState.ESTABLISHED) {
            for (DTMFType digit : new DTMFType[] {DTMFType.ONE, DTMFType.TWO, DTMFType.POUND}) {
                session.sendDTMF(digit);
            }
            System.out.println("DTMF sent: 1 2 #");
            if (gateway != null) {
                // gateway is assigned twice and so is not effectively final; this copy lets the
                // lambda read it.
                StandInGateway far = gateway;
                // Waits until the gateway has recorded all three digits before printing them.
                waitFor(() -> far.dtmf().size() == 3);
                System.out.println("The far end heard DTMF " + gateway.dtmf());
            }
            session.hold();
            // Each letRun(1000) advances the looper clock by 1000 ms in ten steps, while only
            // about 500 ms of real time passes.
            letRun(1000);
            session.resume();
            letRun(1000);
            System.out.println("Call time elapsed: " + session.getCallTimeElapsed() + " ms");
            session.end();
            waitFor(() -> session.getState() == SessionState.ENDED);
            printState(session);
        }

        // ConnectionTest shows availability is false after terminate, so the next line should
        // print false.
        user.terminate();
        System.out.println("Signed out, service available: " + user.isServiceAvailable());
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** A listener that prints each callback with its arguments. */
    private static <T> T printing(Class<T> type) {
        // Every call on the proxy comes through this handler. equals, hashCode and toString are
        // answered by identity and by the type's simple name, so the proxy can be stored and
        // compared like any listener.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            // The first argument is dropped from the printout. For example,
            // onSessionFailed(session, BUSY) prints "Callback onSessionFailed [BUSY]". Callbacks
            // with no arguments or one argument print only their name.
            Object[] shown = args == null ? new Object[0] : Arrays.copyOfRange(args, 1, args.length);
            System.out.println("Callback " + method.getName() + (shown.length > 0 ? " " + Arrays.toString(shown) : ""));
            // Returning null suits only void or object results; a callback with a primitive result
            // would throw NullPointerException here.
            return null;
        }));
    }

    private static void printState(Session session) {
        System.out.println("Session state: " + session.getState());
    }

    /** Lets the main looper run, as an app's would, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time: each step moves the fake clock 100 ms
        // but takes about 50 ms of real time.
        long end = System.currentTimeMillis() + 10000;
        // The do-while runs at least one 100 ms step even when the condition already holds, so
        // pending callbacks are delivered first.
        do {
            letRun(100);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private static void letRun(long millis) throws InterruptedException {
        // Rounds up to whole 100 ms steps: 150 gives two steps and 200 ms of looper time, and 0
        // gives none.
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives other threads time to run between looper steps.
            Thread.sleep(50);
        }
    }
}
