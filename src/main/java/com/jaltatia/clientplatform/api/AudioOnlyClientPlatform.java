/*
 * Narrows BaseClientPlatform's device and user to the audio-only types, whose sessions are
 * AudioOnlySession.
 */
package com.jaltatia.clientplatform.api;

/**
 * Platform for voice calls only, from ClientPlatformFactory.getAudioOnlyClientPlatformInterface.
 */
public interface AudioOnlyClientPlatform extends BaseClientPlatform
{
    AudioOnlyDevice getDevice();

    AudioOnlyUser getUser();
}
