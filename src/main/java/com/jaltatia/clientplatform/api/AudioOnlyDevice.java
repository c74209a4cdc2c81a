package com.jaltatia.clientplatform.api;

/**
 * Device of the audio-only platform: no camera or view settings.
 */
public interface AudioOnlyDevice extends BaseDevice
{
}
