package com.jaltatia.vivaldi.internal;

/**
 * Status changes and remote events reach CallListener instances registered through Listenable.
 */
public interface Call extends Listenable<CallListener> {
    String getId();

    CallStatus getStatus();

    String getRemoteName();

    boolean isHeld();

    boolean isIncoming();

    boolean isVideoEnabled();

    void attachVideoSurface(RendererView videoView);

    void setStreamEnabled(String streamId, boolean isEnabled);

    void hold();

    void unhold();

    void hangUp();
}
