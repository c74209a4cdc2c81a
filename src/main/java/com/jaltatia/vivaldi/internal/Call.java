/*
 * One call as the client sees it: id, status, remote name, media state, video attachment, DTMF,
 * hold, resume and hangup, with listeners.
 */
package com.jaltatia.vivaldi.internal;

public interface Call extends Listenable<CallListener> {
    String getId();

    CallStatus getStatus();

    String getRemoteName();

    boolean canSendVideo();

    boolean isRemoteAudioOn();

    boolean isVideoEnabled();

    void attachVideoSurface(RendererView videoView);

    void sendDtmf(String code, boolean localPlayback);

    void hold();

    void resume();

    void end();

    void removeListenerAny(Object obj);
}
