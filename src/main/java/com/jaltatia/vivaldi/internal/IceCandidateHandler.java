/*
 * Builds an ICE candidate from a server message and forwards it to the call manager for the named
 * call.
 */
package com.jaltatia.vivaldi.internal;

import org.acbrtc.IceCandidate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards on ICE candidates received from the server.
 */
public class IceCandidateHandler extends BaseCallMessageHandler {

    public IceCandidateHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String callID = serverMessage.getString("callId");
        String candidate = serverMessage.getString("candidate");
        String sdpMLineIndex = serverMessage.getString("sdpMLineIndex");
        String sdpMid = serverMessage.getString("sdpMid");

        // The line index is read as a string and parsed here; a non-numeric value such as "x"
        // makes Integer.valueOf throw NumberFormatException, not JSONException, so the candidate
        // is not forwarded.
        IceCandidate iceCandidate = new IceCandidate(sdpMid, Integer.valueOf(sdpMLineIndex),
                candidate);
        getCallManager().handleIceCandidate(callID, iceCandidate);
    }
}
