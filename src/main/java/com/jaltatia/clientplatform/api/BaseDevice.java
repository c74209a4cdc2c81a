/*
 * Two media checks: one with no arguments, and one that takes the Context to check against.
 */
package com.jaltatia.clientplatform.api;

import android.content.Context;

/**
 * Media settings shared by the full and the audio-only device.
 */
public interface BaseDevice
{
    boolean couldMediaBeAccessible();

    boolean couldMediaBeAccessible(Context context);
}
