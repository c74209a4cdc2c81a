/*
 * Audio-only platform: the factory hooks supply the audio-only user and device, and the getters
 * cast base results to their audio-only interfaces.
 */
package com.jaltatia.clientplatform.impl;

import android.content.Context;

import com.jaltatia.clientplatform.api.AudioOnlyClientPlatform;
import com.jaltatia.clientplatform.api.AudioOnlyDevice;
import com.jaltatia.clientplatform.api.AudioOnlyUser;

public class AudioOnlyClientPlatformImpl extends BaseClientPlatformImpl implements AudioOnlyClientPlatform
{

    public AudioOnlyClientPlatformImpl(Context context)
    {
        super(context);
    }

    @Override
    public AudioOnlyDevice getDevice()
    {
        // Needs the user created by getUser with a non-empty token, else IllegalStateException;
        // later calls restart the existing device's session.
        return (AudioOnlyDevice) getDevice(true);
    }

    @Override
    public AudioOnlyUser getUser()
    {
        return (AudioOnlyUser) getUsr();
    }

    @Override
    BaseUserImpl createUser()
    {
        return new AudioOnlyUserImpl(this);
    }

    @Override
    BaseDeviceImpl createDevice(BaseUserImpl userImpl)
    {
        return new AudioOnlyDeviceImpl(this, userImpl);
    }

}
