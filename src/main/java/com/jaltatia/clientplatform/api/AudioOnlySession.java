/*
 * Adds listener registration typed to AudioOnlySessionListener on top of the shared BaseSession
 * calls.
 */
package com.jaltatia.clientplatform.api;

/**
 * Voice session of the audio-only platform.
 */
public interface AudioOnlySession extends BaseSession
{
    void registerListener(AudioOnlySessionListener listener);

    void unregisterListener(AudioOnlySessionListener listener);
}
