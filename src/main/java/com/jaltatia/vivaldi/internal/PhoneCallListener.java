package com.jaltatia.vivaldi.internal;

/**
 * Called on PhoneStateMonitor's handler thread, not the main thread.
 */
public interface PhoneCallListener {

    /**
     * Callback for notifying when a telephone call has started
     */
    void onPhoneCallStarted();
    
}
