package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

public class CallConnectedHandler extends BaseCallMessageHandler {

    public CallConnectedHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) {
        // Only callId is read; getString throws when it is missing.
        String callID = serverMessage.getString("callId");
        getCallManager().handleEnd(callID);
    }
}
