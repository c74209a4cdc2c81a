/*
 * Audio output device management: start it, query running and headset state, and register
 * AudioDeviceListeners for device changes.
 */
package com.jaltatia.vivaldi.internal;

public interface AudioDeviceManager extends Listenable<AudioDeviceListener> {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE };

    public void start();

    public enum AudioState { UNINITIALIZED, RUNNING }

    boolean isRunning();

    boolean isHeadsetConnected();
}
