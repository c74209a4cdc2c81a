package com.jaltatia.clientplatform.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jaltatia.clientplatform.api.BaseClientPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Base implementation of the client platform - manages/creates a single User and Device. A new App Context is required
 * to
 * create a new object.
 * 
 */
public abstract class BaseClientPlatformImpl implements BaseClientPlatform
{

    private static final String TAG = BaseClientPlatformImpl.class.getSimpleName();
    private static final String KEY_VERSION = "version";
    private Context ctx;
    private BaseUserImpl user;
    private BaseDeviceImpl device;

    /**
     * 
     * @param context
     */
    public BaseClientPlatformImpl(Context context)
    {
        this.ctx = context;
    }

    // Creates the device on the first call, on subsequent calls restarts the session of the existing device
    BaseDeviceImpl getDevice(boolean create)
    {
        // With create false the device is returned as is, possibly null, with no checks and no
        // restart.
        if (create)
        {
            if (user == null)
            {
                throw new IllegalStateException("Create user first");
            }
            // An empty string counts as unset, the same as null.
            if (user.getSessionAuthorizationToken() == null || user.getSessionAuthorizationToken().length() == 0)
            {
                throw new IllegalStateException("Set token on user first");
            }
            if (device == null)
            { // Only device needed, create
                // createDevice reads the phone through the user's getUC(), so the user must
                // already exist.
                device = createDevice(user); // may only have one device
            }
            else
            { // We had a device before, but it was closed.
                // startSession does nothing while the device's session is still in progress. It
                // acts only after endSession.
                device.startSession();
            }
        }

        return device;
    }

    BaseUserImpl getUsr()
    {
        // should only have one user
        if (user == null)
        {
            // Created lazily on the first call and kept for the life of this platform.
            user = createUser(); // may only have one user
        }
        return user;
    }

    Context getContext()
    {
        return ctx;
    }

    @Override
    public String getVersion()
    {
        String version = "Unknown";

        // Reads a properties resource named version at the classpath root, with the value under
        // the key version.
        InputStream versionIn = this.getClass().getResourceAsStream("/version");

        if (versionIn != null)
        {
            Properties properties = new Properties();
            // The stream is closed however the load ends.
            try (versionIn)
            {
                properties.load(versionIn);
                version = properties.getProperty(KEY_VERSION);

                // A missing or empty value falls back to "Unknown", as do a missing resource and a
                // read error, so the result is never null.
                if ((version == null) || (version.length() <= 0))
                {
                    Log.e(TAG, "Unable to get SDK version information");
                    version = "Unknown";
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Unable to load SDK version information", e);
                version = "Unknown";
            }
        }
        else
        {
            Log.e(TAG, "Unable to get SDK version information");
            version = "Unknown";
        }

        return version;
    }

    @Override
    public String getUserAgentBrowser()
    {
        return "Android";
    }

    @Override
    public String getUserAgentVersion()
    {
        return Build.VERSION.RELEASE;
    }

    abstract BaseUserImpl createUser();

    abstract BaseDeviceImpl createDevice(BaseUserImpl user);
}
