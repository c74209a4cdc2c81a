/*
 * Checks the device's camera selection, capture orientation, capture resolution and video views by
 * signing a user in with online and placing calls to the gateway. The library keeps its camera
 * scan and local media in statics, so freshProcess clears them through reflection before each
 * test. The private get and set helpers, and capturingCamera, read engine fields the same way.
 * capturingCamera returns 0 for the back camera and 1 for the front camera, because addCameras
 * registers them at those indices. Each test adds cameras, and preview sizes where needed, before
 * it creates the platform.
 */
package com.jaltatia.clientplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.jaltatia.clientplatform.api.AudioOnlyClientPlatform;
import com.jaltatia.clientplatform.api.AudioOnlyDevice;
import com.jaltatia.clientplatform.api.CameraType;
import com.jaltatia.clientplatform.api.ClientPlatform;
import com.jaltatia.clientplatform.api.ClientPlatformFactory;
import com.jaltatia.clientplatform.api.Device;
import com.jaltatia.clientplatform.api.Orientation;
import com.jaltatia.clientplatform.api.Participant;
import com.jaltatia.clientplatform.api.Session;
import com.jaltatia.clientplatform.api.SessionListener2;
import com.jaltatia.clientplatform.api.User;
import com.jaltatia.clientplatform.api.VideoListener;
import com.jaltatia.clientplatform.api.VideoResolution;
import com.jaltatia.clientplatform.api.VideoSpecification;
import com.jaltatia.clientplatform.impl.VideoSurfaceImpl;
import com.jaltatia.vivaldi.internal.CameraCapabilityScanner;
import com.jaltatia.vivaldi.internal.LocalMediaManager;
import com.jaltatia.vivaldi.internal.VideoSurfaceView;

import java.lang.reflect.Field;
import java.util.Map;

import org.acbrtc.RendererCommon;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView;

/** Jobs 11 and 12: the device's camera settings and the video views. */
public class DeviceTest extends GatewayTestBase {

    /**
     * The library keeps the camera scan and the local media in process-wide statics, which outlive
     * a test under Robolectric; each test here starts as a fresh app process would.
     */
    @Before
    public void freshProcess() throws Exception {
        set(CameraCapabilityScanner.class, "settingsDiscovered", false);
        ((Map<?, ?>) get(CameraCapabilityScanner.class, null, "frameRatesByCamera")).clear();
        ((Map<?, ?>) get(CameraCapabilityScanner.class, null, "captureSettingsByCamera")).clear();
        set(LocalMediaManager.class, "instance", null);
    }

    @Test
    public void selectedCameraAndOrientationReachCalls() throws Exception {
        // After sign-in the front camera is the selected one, even though the back camera sits at
        // index 0.
        startGateway("1"); grantMedia(); addCameras();
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        Device device = online(platform);
        assertEquals(CameraType.FRONT, device.getSelectedCamera());

        device.selectCamera(CameraType.BACK);
        assertEquals(CameraType.BACK, device.getSelectedCamera());
        // The value 90 is the sensor orientation that addCameras gives the back camera, so
        // selecting BACK makes the capture orientation report that camera's value.
        assertEquals(Orientation.NINETY, device.getCameraCaptureOrientation());
        // An orientation set explicitly replaces the camera's own value until another camera is
        // selected.
        device.setCameraCaptureOrientation(Orientation.ONE_EIGHTY);
        assertEquals(Orientation.ONE_EIGHTY, device.getCameraCaptureOrientation());

        Session session = startCall(platform.getUser());
        // The call captures from index 0, the back camera, so a selection made before the call
        // carries into it.
        assertEquals(0, capturingCamera());
        device.selectCamera(CameraType.FRONT);
        // Switching during a call happens asynchronously on the capturer, so the test polls with
        // waitUntil instead of asserting at once.
        waitUntil("the switch to the front camera", () -> capturingCamera() == 1);
        // After the switch the orientation reads 270, the front camera's value from addCameras,
        // not the ONE_EIGHTY set earlier.
        assertEquals(Orientation.TWO_SEVENTY, device.getCameraCaptureOrientation());
        endCall(session);

        // A selection made between calls applies to the next call: index 0 again.
        device.selectCamera(CameraType.BACK);
        session = startCall(platform.getUser());
        assertEquals(0, capturingCamera());
        endCall(session);
    }

    @Test
    public void captureResolutionAndVideoViews() throws Exception {
        startGateway("1"); grantMedia(); addCameras(); addPreviewSizes();
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        Device device = online(platform);

        // The chosen resolution is read back unchanged, although 640x480 is not among the sizes
        // addPreviewSizes offers.
        device.setCameraCaptureResolution(VideoResolution.RESOLUTION_640x480);
        assertEquals(VideoResolution.RESOLUTION_640x480, device.getCameraCaptureResolution());
        StringBuilder specs = new StringBuilder();
        for (VideoSpecification spec : device.getSupportedCameraCaptureResolutions(CameraType.FRONT)) {
            specs.append(spec.getWidth()).append('x').append(spec.getHeight()).append('@').append(spec.getFps()).append(' ');
        }
        // Each offered size appears with the frame rates 15, 10 and 30, the distinct ends of the
        // two ranges in the order they occur. The list is the same whatever resolution was chosen
        // above.
        assertEquals("352x288@15 352x288@10 352x288@30 1280x720@15 1280x720@10 1280x720@30 ", specs.toString());

        Events localEvents = new Events();
        // The local view takes its size and listener in the constructor, while the remote view
        // uses the plain constructor and setListener, so both ways of attaching a listener are
        // covered.
        VideoSurfaceImpl local = new VideoSurfaceImpl(context, new Point(320, 240), localEvents.listener(VideoListener.class));
        Events remoteEvents = new Events();
        VideoSurfaceImpl remote = new VideoSurfaceImpl(context);
        remote.setListener(remoteEvents.listener(VideoListener.class));

        // setDimensions replaces the 320x240 passed to the constructor. Measured under an AT_MOST
        // bound of 1000, the inner view reports exactly 160x120.
        local.setDimensions(new Point(160, 120));
        // Child 0 of the wrapper is the SurfaceView; showSurface depends on the same layout.
        SurfaceView inner = (SurfaceView) local.getChildAt(0);
        int bound = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        inner.measure(bound, bound);
        assertEquals(160, inner.getMeasuredWidth());
        assertEquals(120, inner.getMeasuredHeight());
        // The z-order flag passes through the wrapper to its inner SurfaceView.
        remote.setZOrderOnTop(true);
        assertTrue(((SurfaceView) remote.getChildAt(0)).isZOrderedOnTop());

        // Renderer events given to the view's own init are kept when its surface appears.
        Events rendererEvents = new Events();
        ((VideoSurfaceView) inner).init(null, rendererEvents.listener(RendererCommon.RendererEvents.class));
        // Firing surfaceCreated makes each wrapper report renderingStart with itself as the only
        // argument, before either view is given to the device.
        showSurface(local);
        showSurface(remote);
        assertArrayEquals(new Object[] {local}, localEvents.argsOf("renderingStart"));
        assertArrayEquals(new Object[] {remote}, remoteEvents.argsOf("renderingStart"));
        device.setLocalVideoView(local);
        device.setRemoteVideoView(remote);

        Session session = startCall(platform.getUser());
        localEvents.await("frameSizeChanged");
        // The local frame arrives at 352x288 although 640x480 was requested; 352x288 is one of the
        // two sizes the cameras offer.
        assertArrayEquals(new Object[] {352, 288, Participant.LOCAL, local}, localEvents.argsOf("frameSizeChanged"));
        // The renderer listener passed to init earlier still hears the first frame once the
        // surface exists.
        rendererEvents.await("onFirstFrameRendered");
        remoteEvents.await("frameSizeChanged");
        // The remote frames report 640x480, separately from the local capture size.
        assertArrayEquals(new Object[] {640, 480, Participant.REMOTE, remote}, remoteEvents.argsOf("frameSizeChanged"));
        endCall(session);
    }

    @Test
    public void couldMediaBeAccessibleChecksPermissions() throws Exception {
        startGateway("1"); grantMedia(); addCameras();
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        Device device = online(platform);
        AudioOnlyClientPlatform audioOnlyPlatform = ClientPlatformFactory.getAudioOnlyClientPlatformInterface(context);
        // The audio-only platform signs a different user in with its own token. Its device is
        // taken without waiting for service, because only permission checks follow.
        audioOnlyPlatform.getUser().setSessionAuthorizationToken(gateway.token("bob", "example.com"));
        AudioOnlyDevice audioOnlyDevice = audioOnlyPlatform.getDevice();

        // With both permissions granted, the overload without a context agrees with the overload
        // that takes one.
        assertTrue(device.couldMediaBeAccessible(context));
        assertTrue(device.couldMediaBeAccessible());

        // Denying only the camera fails the full device but not the audio-only one, which the test
        // shows needs only the microphone.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(device.couldMediaBeAccessible(context));
        assertTrue(audioOnlyDevice.couldMediaBeAccessible(context));

        // With the camera granted again but audio denied, both kinds of device report false.
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(device.couldMediaBeAccessible(context));
        assertFalse(audioOnlyDevice.couldMediaBeAccessible(context));
    }

    @Test
    public void deviceSettingsSurviveSignOutAndSignIn() throws Exception {
        startGateway("1"); grantMedia(); addCameras(); addPreviewSizes();
        ClientPlatform platform = ClientPlatformFactory.getClientPlatformInterface(context);
        Device device = online(platform);
        device.selectCamera(CameraType.BACK);
        device.setCameraCaptureResolution(VideoResolution.RESOLUTION_1280x720);
        Events localEvents = new Events();
        VideoSurfaceImpl local = new VideoSurfaceImpl(context, new Point(320, 240), localEvents.listener(VideoListener.class));
        showSurface(local);
        device.setLocalVideoView(local);

        // terminate signs the user out. The second online signs in again with a fresh token, and
        // the platform hands back the very same Device object.
        platform.getUser().terminate();
        assertSame(device, online(platform));

        Session session = startCall(platform.getUser());
        // The back camera selected before sign-out is still the one that captures.
        assertEquals(0, capturingCamera());
        localEvents.await("frameSizeChanged");
        // The 1280x720 resolution and the local view set before sign-out still apply after sign-in
        // again.
        assertArrayEquals(new Object[] {1280, 720, Participant.LOCAL, local}, localEvents.argsOf("frameSizeChanged"));
        endCall(session);
    }

    /**
     * Each call gets its own Events, so callbacks left over from an earlier call cannot satisfy
     * this call's wait.
     */
    private Session startCall(User user) {
        Events events = new Events();
        Session session = dial(user, "1234", events);
        events.await("onSessionEstablished");
        return session;
    }

    /**
     * A fresh listener is registered before end, so the onSessionEnded awaited here comes from
     * this call ending.
     */
    private void endCall(Session session) {
        Events events = new Events();
        session.registerListener(events.listener(SessionListener2.class));
        session.end();
        events.await("onSessionEnded");
    }

    /** Both cameras offer 352x288 and 1280x720 (and ShadowCamera's fps ranges 15-15 and 10-30). */
    @SuppressWarnings("deprecation")
    private static void addPreviewSizes() {
        // Indices 0 and 1 are the two cameras that addCameras registers. Calling
        // initSupportedPreviewSizes first leaves only the two sizes added below, as the expected
        // spec string shows.
        for (int index = 0; index < 2; index++) {
            Camera camera = Camera.open(index);
            Camera.Parameters parameters = camera.getParameters();
            shadowOf(parameters).initSupportedPreviewSizes();
            shadowOf(parameters).addSupportedPreviewSize(352, 288);
            shadowOf(parameters).addSupportedPreviewSize(1280, 720);
            camera.release();
        }
    }

    /** Fires the surface callbacks as Android does when the view's surface appears. */
    private static void showSurface(VideoSurfaceImpl view) {
        // The fake holder keeps the callbacks the view registered. Only surfaceCreated is fired,
        // not surfaceChanged.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The index of the camera the engine's capturer takes frames from. */
    private static int capturingCamera() {
        // Returns -1 when the engine has no capturer. Reflection failures become an
        // AssertionError, so the method can be used inside a BooleanSupplier lambda, which cannot
        // throw checked exceptions.
        try {
            Object capturer = get(LocalMediaManager.class, LocalMediaManager.getInstance(), "videoCapturer");
            return capturer == null ? -1 : (int) get(capturer.getClass(), capturer, "cameraIndex");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField finds only fields declared on exactly the class given, not inherited ones.
     * A null target reads a static field.
     */
    private static Object get(Class<?> type, Object target, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * The target passed to field.set is always null, so this sets static fields only.
     */
    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
