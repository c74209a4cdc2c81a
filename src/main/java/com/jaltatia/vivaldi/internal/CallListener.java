/*
 * Callbacks a Call sends to its listeners about status or result, the remote name, hold state and
 * stream, inbound quality, media change requests and failed dials.
 */
package com.jaltatia.vivaldi.internal;

public interface CallListener {
    void onStatusChanged(Call call, CallStatus callStatus);

    void onStatusChanged(final Call call, final CallResult callResult);
    void onRemoteDisplayNameChanged(Call call, String remoteDisplayName);

    void onInboundQualityChanged(Call call, int quality);
    void onRemoteHeld(Call call);
    void onRemoteUnheld(Call call);

    void onRemoteMediaStream(Call call);

    void onMediaChangeRequested(Call call, final boolean hadAudio, final boolean hadVideo);

    void onDialFailed(Call call, String errorMsg, CallStatus status);
}
