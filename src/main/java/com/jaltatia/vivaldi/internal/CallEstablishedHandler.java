/*
 * Passes a server message to PhoneImpl.handleEstablished for the call its callId names, using the
 * manager held by BaseCallMessageHandler.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class CallEstablishedHandler extends BaseCallMessageHandler {

    public CallEstablishedHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        // Only callId is read; getString throws when it is missing.
        String callID = serverMessage.getString("callId");
        getCallManager().handleEstablished(callID);
    }
}
