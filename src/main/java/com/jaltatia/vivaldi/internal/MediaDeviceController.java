package com.jaltatia.vivaldi.internal;

/**
 * Controls the activation and connection state of a media device.
 */
public interface MediaDeviceController {
    /**
     * Internal device state
     */
    public enum DeviceState
    {
        /**
         * UNAVAILABLE and DEVICE_UNAVAILABLE are distinct constants, so code switching on the
         * state must handle each one.
         */
        UNAVAILABLE,
        DEVICE_AVAILABLE,
        DEVICE_UNAVAILABLE,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    void activateDevice();
    void deactivateDevice();
    boolean isDeviceAvailable();
    boolean isConnected();
    boolean isConnecting();

    DeviceState getState();

    void connect();

    void disconnect();
}
