/*
 * Told which audio devices are available and which one is current.
 */
package com.jaltatia.vivaldi.internal;

import java.util.Set;

public interface AudioDeviceListener {

    void onAudioDeviceChanged(Set<AudioDeviceManager.AudioDevice> availableDevices, AudioDeviceManager.AudioDevice currentDevice);
}
