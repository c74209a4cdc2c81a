/*
 * Handles an incoming offer message by reading its callId, remoteParty and sdp strings and passing
 * them to the call manager.
 */
package com.jaltatia.vivaldi.internal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferMessageHandler extends BaseCallMessageHandler {
    
    public OfferMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject message) throws JSONException {
        // toString(4) pretty-prints with a four-space indent; logging comes before parsing, so an
        // offer that lacks a field is still logged.
        Log.v("OfferMessageHandler", "incoming OFFER:-\r\n" + message.toString(4));
        // If any of the three keys is missing, getString throws JSONException and handleOffer is
        // never called.
        String callID = message.getString("callId");
        String remoteParty = message.getString("remoteParty");
        String sdp = message.getString("sdp");
        getCallManager().handleOffer(callID, remoteParty, sdp);
    }
}
