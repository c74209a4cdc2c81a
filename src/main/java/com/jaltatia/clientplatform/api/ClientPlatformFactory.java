package com.jaltatia.clientplatform.api;

import android.app.Activity;
import android.content.Context;

import com.jaltatia.clientplatform.impl.AudioOnlyClientPlatformImpl;
import com.jaltatia.clientplatform.impl.ClientPlatformImpl;

/**
 * Each call builds a new platform object and nothing is cached here, so two calls give two
 * platforms, each with its own single user and device.
 */
public class ClientPlatformFactory
{

    /**
     * Get an interface to the global Client Platform object for a full featured ctPlus service (VOIP, Video and Message service). Must be called with
     * Activity Context.
     * 
     * @param ctx
     * @return Interface to Client Platform object
     */
    public static ClientPlatform getClientPlatformInterface(Context ctx)
    {
        return new ClientPlatformImpl(ctx);
    }

    /**
     * Get an interface to the global Client Platform object for a voice only ctPlus service. Must be called with Activity Context. All Video features
     * are disabled.
     * 
     * @param ctx
     * @return Interface to Client Platform object
     */
    public static AudioOnlyClientPlatform getAudioOnlyClientPlatformInterface(Context ctx)
    {
        // This platform creates AudioOnlyUserImpl and AudioOnlyDeviceImpl, so its media check
        // covers only the microphone.
        return new AudioOnlyClientPlatformImpl(ctx);
    }

    /**
     * Get an interface to the global Client Platform object for a full featured ctPlus service (VOIP, Video and Message service). Must run on the app's
     * UI thread.
     * 
     * @param activity
     * @return Interface to Client Platform object
     */
    public static ClientPlatform getClientPlatformInterface(Activity activity)
    {
        // Passes the application Context, so the platform is not handed the Activity itself.
        return getClientPlatformInterface(activity.getApplicationContext());
    }

}
