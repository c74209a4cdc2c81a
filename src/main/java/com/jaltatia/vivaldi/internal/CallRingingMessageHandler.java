/*
 * Takes the callId string from an incoming ringing JSON message and passes it to the call manager;
 * a missing callId throws JSONException first.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class CallRingingMessageHandler extends BaseCallMessageHandler {

    public CallRingingMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject message) throws JSONException {
        String callID = message.getString("callId");
        getCallManager().handleRinging(callID);
    }
}
