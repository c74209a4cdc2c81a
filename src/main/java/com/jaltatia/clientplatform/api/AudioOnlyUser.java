/*
 * Gives the audio-only user a session factory and listener registration, both typed to audio-only
 * interfaces.
 */
package com.jaltatia.clientplatform.api;

/**
 * User of the audio-only platform.
 */
public interface AudioOnlyUser extends BaseUser
{
    AudioOnlySession createSession();

    void registerListener(AudioOnlyUserListener listener);

    void unregisterListener(AudioOnlyUserListener listener);
}
