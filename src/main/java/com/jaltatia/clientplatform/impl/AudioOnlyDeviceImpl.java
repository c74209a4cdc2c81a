/*
 * Audio-only device whose media check needs just the microphone, unlike the base check, which also
 * requires a usable front camera.
 */
package com.jaltatia.clientplatform.impl;

import android.content.Context;

import com.jaltatia.clientplatform.api.AudioOnlyDevice;
import com.jaltatia.vivaldi.internal.MicrophoneChecker;

public class AudioOnlyDeviceImpl extends BaseDeviceImpl implements AudioOnlyDevice
{

    public AudioOnlyDeviceImpl(BaseClientPlatformImpl parent, BaseUserImpl userImpl)
    {
        super(userImpl);
    }

    /**
     * Runs from startSession on restart; there is no video state to rebuild.
     */
    @Override
    protected void startChildSession()
    {
        // nothing to do for audio only

    }

    @Override
    public boolean couldMediaBeAccessible(Context context)
    {
        return MicrophoneChecker.isMicrophoneAvailable(context);
    }

}
