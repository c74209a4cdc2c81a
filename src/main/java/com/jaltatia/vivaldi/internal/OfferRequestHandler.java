/*
 * Forwards a server offer request to PhoneImpl.handleOfferRequest with the call ID and the remote
 * party, both read from the message as strings.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferRequestHandler extends BaseCallMessageHandler {

    public OfferRequestHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject message) throws JSONException {
        // Both keys are required; a missing one throws JSONException before handleOfferRequest
        // runs.
        String callID = message.getString("callId");
        String remoteParty = message.getString("remoteParty");
        getCallManager().handleOfferRequest(callID, remoteParty);
    }
}
