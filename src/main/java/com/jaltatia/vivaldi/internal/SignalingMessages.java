/*
 * Static factories for the JSON signaling messages of a call. The connect, offer, answer, DTMF,
 * OK, end, ringing and ICE candidate messages carry a call id, and pong carries only its type.
 * Each factory passes a message type name, and all except pong add name/value pairs, to the
 * inherited builder methods.
 */
package com.jaltatia.vivaldi.internal;

import org.acbrtc.IceCandidate;
import org.json.JSONObject;

public abstract class SignalingMessages extends JsonMessageBuilder {

    public static final JSONObject buildConnect(String callId, String address) {
        return buildMessage("CONNECT", "callId", callId, "remoteAddress", address);
    }

    public static final JSONObject buildOffer(String callId, String sdp) {
        return buildMessage("OFFER", "callId", callId, "sdp", sdp);
    }

    public static final JSONObject buildAnswer(String callId, String sdp) {
        return buildMessage("ANSWER", "callId", callId, "sdp", sdp);
    }

    public static final JSONObject buildDtmf(String callId, String code) {
        return buildMessage("DTMF", "callId", callId, "code", code);
    }

    /**
     * Pong has no call id, so it uses the type-only builder.
     */
    public static final JSONObject buildPong() {
        return buildTypeMessage("PONG");
    }
    
    public static final JSONObject buildOk(String callId) {
        return buildMessage("OK", "callId", callId);
    }    

    public static final JSONObject buildEnd(String callId) {
        return buildMessage("END", "callId", callId);
    }
    
    public static final JSONObject buildRinging(String callId) {
        return buildMessage("RINGING", "callId", callId);
    }    

    /**
     * A null candidate throws NullPointerException; the m-line index is boxed as an Integer.
     */
    public static JSONObject buildIceCandidate(String callId, IceCandidate candidate) {
        return buildMessage("ICE_CANDIDATE", "callId", callId, "candidate", candidate.sdp, "sdpMid", candidate.sdpMid,
                        "sdpMLineIndex", Integer.valueOf(candidate.sdpMLineIndex));
    }
}
