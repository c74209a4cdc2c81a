/*
 * Base for Robolectric tests that run the library against a local gateway. A test calls
 * startGateway, grantMedia and addCameras, then online to sign in, and stopGateway shuts the
 * gateway down after each test. The main looper is paused, so work the library posts to it runs
 * only when a test idles it. waitUntil and await therefore alternate idling the looper for 50 ms
 * with short real sleeps, which lets both the looper and background threads progress. Events
 * records listener callbacks through dynamic proxies, and tests wait on callback names.
 */
package com.jaltatia.clientplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.Device;
import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.SessionListener2;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.clientplatform.api.UserListener2;
import com.jaltatia.gateway.StandInGateway;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the stand-in gateway on a free loopback port, grants the media permissions, adds a back
 * camera (index 0) and a front camera (index 1), and idles the paused main looper while a test
 * waits for the library.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {

    protected final Application context = RuntimeEnvironment.getApplication();
    /**
     * The field is null until startGateway runs, which is why stopGateway checks it.
     */
    protected StandInGateway gateway;

    protected StandInGateway startGateway(String swiftVersion) throws Exception {
        gateway = new StandInGateway(swiftVersion);
        gateway.start();
        return gateway;
    }

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    protected void grantMedia() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    protected static void addCameras() {
        // Tests rely on this mapping: index 0 is the back camera with orientation 90, and index 1
        // is the front camera with orientation 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int index, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(index, info);
    }

    /** Signs the platform's user in at the gateway, waits for the service and returns the device. */
    protected Device online(ClientPlatform platform) {
        User user = platform.getUser();
        Events userEvents = new Events();
        user.registerListener(userEvents.listener(UserListener2.class));
        user.setSessionAuthorizationToken(gateway.token("alice", "example.com"));
        Device device = platform.getDevice();
        userEvents.await("onServiceAvailable");
        return device;
    }

    /** Creates a session reporting to events and starts a call to the number. */
    protected static Session dial(User user, String number, Events events) {
        // The listener is attached before start, so no session callback can be missed.
        Session session = user.createSession();
        session.registerListener(events.listener(SessionListener2.class));
        session.setRemoteAddress(number);
        session.start();
        return session;
    }

    /** Checks that the ended session's call time no longer grows. */
    protected static void assertCallTimeStopped(Session session) {
        // Takes the elapsed time at the end, then waits until more than 20 ms of wall time has
        // passed; any growth in that span fails the equality check.
        long atEnd = session.getCallTimeElapsed();
        long endedAt = System.currentTimeMillis();
        waitUntil("time to pass after the end", () -> System.currentTimeMillis() > endedAt + 20);
        assertEquals(atEnd, session.getCallTimeElapsed());
    }

    /** Idles the main looper, moving its clock on, until the condition holds or 15 s pass. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 15 s of wall-clock time. The condition is checked first, so a condition
        // that already holds returns at once. On interrupt the flag is restored and polling
        // continues.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Each round moves the looper's virtual clock 50 ms, which runs posted work that is
            // due, then sleeps 10 ms of real time for other threads.
            idle(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the gateway to receive a message of the type, idling the main looper meanwhile. */
    protected org.json.JSONObject await(String type) {
        // gateway.await runs the idle callback while it waits up to 15000 ms. A null result means
        // no such message arrived.
        org.json.JSONObject message = gateway.await(type, 15000, () -> idle(50));
        if (message == null) {
            fail("The gateway received no " + type);
        }
        return message;
    }

    /** A listener of any of the library's listener interfaces that records each callback. */
    protected static class Events {
        /**
         * names and args are parallel lists: entry i in each comes from the same callback. Both
         * are guarded by this object's monitor.
         */
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> args = new ArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> T listener(Class<T> type) {
            // The proxy answers equals, hashCode and toString itself, by identity, without
            // recording them. A library that keeps listeners in collections therefore compares
            // them sensibly.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
                switch (method.getName()) {
                    case "equals": return proxy == arguments[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return "Events";
                    default:
                        // Inside the lambda, this is the Events instance, so this lock is the same
                        // monitor the synchronized methods use.
                        synchronized (this) {
                            names.add(method.getName());
                            // Callbacks without parameters are recorded with an empty array
                            // instead of null.
                            args.add(arguments == null ? new Object[0] : arguments);
                        }
                        // Returning null suits void methods. A listener method with a primitive
                        // return type would throw NullPointerException on unboxing.
                        return null;
                }
            });
        }

        public synchronized boolean has(String name) {
            return names.contains(name);
        }

        public synchronized Object[] argsOf(String name) {
            // lastIndexOf gives the arguments of the most recent call with that name. The result
            // is null if the callback was never heard.
            int i = names.lastIndexOf(name);
            return i < 0 ? null : args.get(i);
        }

        /** Waits until the callback has been heard. */
        public void await(String name) {
            waitUntil(name, () -> has(name));
        }

        @Override
        public synchronized String toString() {
            return names.toString();
        }

        /**
         * Returns a copy, so callers can inspect it while callbacks keep arriving.
         */
        public synchronized List<String> snapshot() {
            return new ArrayList<>(names);
        }

        public static List<String> list(String... names) {
            return Arrays.asList(names);
        }
    }
}
