/*
 * Wraps the system AudioManager in an AudioDeviceManager. Its start() marks it running and tells
 * every registered listener which outputs exist and which one is current. Listener storage comes
 * from ListenerSupport. The output choice is read from AudioManager each time start runs and is
 * not followed afterwards.
 */
package com.jaltatia.vivaldi.internal;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * Creates the AudioDeviceManager that a PhoneImpl uses.
 */
public final class AudioManagerFactory {

    /**
     * No instances; only the static create is used.
     */
    private AudioManagerFactory() {
    }

    public static AudioDeviceManager create(final Context context) {
        return new SystemAudioDeviceManager((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Follows android.media.AudioManager: a wired headset, else the speaker phone, else the earpiece.
     */
    private static class SystemAudioDeviceManager extends ListenerSupport<AudioDeviceListener>
            implements AudioDeviceManager {

        private final AudioManager audioManager;
        /**
         * UNINITIALIZED until start; nothing here sets it back, so isRunning stays true after the
         * first start.
         */
        private AudioState state = AudioState.UNINITIALIZED;

        SystemAudioDeviceManager(final AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        @Override
        public void start() {
            state = AudioState.RUNNING;
            // EnumSet.of gives a mutable set, so the headset can be added below; speaker and
            // earpiece are always offered.
            final Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE);
            AudioDevice current = audioManager.isSpeakerphoneOn() ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
            // A wired headset overrides the speaker choice. With the speaker on and a headset
            // plugged in, current is WIRED_HEADSET and all three outputs are available.
            if (isHeadsetConnected()) {
                available.add(AudioDevice.WIRED_HEADSET);
                current = AudioDevice.WIRED_HEADSET;
            }
            // Only listeners registered before start hear this; ones added later hear nothing
            // until start runs again.
            for (AudioDeviceListener listener : getListeners()) {
                listener.onAudioDeviceChanged(available, current);
            }
        }

        @Override
        public boolean isRunning() {
            return state == AudioState.RUNNING;
        }

        @Override
        public boolean isHeadsetConnected() {
            return audioManager.isWiredHeadsetOn();
        }
    }
}
