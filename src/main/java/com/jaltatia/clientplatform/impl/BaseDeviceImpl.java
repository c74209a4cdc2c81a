package com.jaltatia.clientplatform.impl;

import android.content.Context;

import com.jaltatia.clientplatform.api.BaseDevice;
import com.jaltatia.vivaldi.internal.CameraCapabilityScanner;
import com.jaltatia.vivaldi.internal.MediaSession;
import com.jaltatia.vivaldi.internal.MicrophoneChecker;

public abstract class BaseDeviceImpl implements BaseDevice
{
    private MediaSession phone;
    private BaseUserImpl user;
    private boolean sessionInProgress;

    public BaseDeviceImpl(BaseUserImpl user)
    {
        this.user = user;
        // The device starts with its session already in progress, holding the user's current
        // phone.
        this.phone = this.user.getUC().getSession();
        this.sessionInProgress = true;
    }

    /**
     * Returns whether the media for the device is accessible. Access to the media is not dependent on the presence of
     * an Activity
     * <p>
     * 
     * @return true if media streams can be set up, or false otherwise.
     */
    @Override
    public boolean couldMediaBeAccessible()
    {
        // This overload checks nothing and always reports true. Only the Context overload performs
        // real checks.
        return true;
    }

    /**
     * Checks to see whether the media for the device is accessible. Access to the media is dependent on the presence of
     * an activity.
     * <p>
     * 
     * @param context
     * 
     * @return true if media streams can be set up or false otherwise.
     */
    @Override
    public boolean couldMediaBeAccessible(Context context)
    {
        // Check microphone is available. Audio is needed for both voice and video sessions.
        boolean permissionAvailable = MicrophoneChecker.isMicrophoneAvailable(context);

        // Check the front facing camera.
        CameraCapabilityScanner cameraScanner = new CameraCapabilityScanner();
        // Both must pass. The camera is not probed when the microphone is already unavailable.
        permissionAvailable = permissionAvailable
                && cameraScanner.isCameraUsable(cameraScanner.getFrontFacingCameraIndex(), context);
        return permissionAvailable;
    }

    /**
     * Stops the media session
     */
    public void endSession()
    {
        // After this, getPhone() returns null until startSession runs, for example through
        // BaseClientPlatformImpl.getDevice(true).
        phone = null;
        sessionInProgress = false;
    }

    /**
     * Restarts the media session
     */
    public void startSession()
    {
        // Repeated calls are harmless. The phone is re-fetched and the child hook runs only once
        // after each endSession.
        if (!sessionInProgress)
        {
            this.phone = this.user.getUC().getSession();
            sessionInProgress = true;
            // Runs after the phone is set, so the child can rely on getPhone().
            startChildSession();
        }
    }

    /**
     * Gets the media/phone object created in the started media session
     * 
     * @return the media to be used for API to API calls
     */
    MediaSession getPhone()
    {
        return phone;
    }

    /**
     * Starts child session based on API type (full/audio)
     */
    protected abstract void startChildSession();
}
