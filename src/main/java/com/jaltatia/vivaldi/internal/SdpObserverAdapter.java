/*
 * Gives SdpObserver success callbacks that do nothing and failure callbacks that only log the
 * reason, so subclasses override just the callbacks they need. Being abstract, it is used only
 * through subclasses.
 */
package com.jaltatia.vivaldi.internal;

import android.util.Log;

import org.acbrtc.SdpObserver;
import org.acbrtc.SessionDescription;

public abstract class SdpObserverAdapter implements SdpObserver {

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String reason) {
        Log.d("SdpObserverAdapter", "SDP creation failure: " + reason);
    }

    @Override
    public void onSetFailure(String reason) {
        Log.d("SdpObserverAdapter", "Failed to set SDP: " + reason);
    }
}
