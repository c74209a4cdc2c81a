/*
 * Maps one server message to PhoneImpl.handleResume for the call its callId names, reading nothing
 * else from the message.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteUnheldHandler extends BaseCallMessageHandler {

    public RemoteUnheldHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject message) throws JSONException {
        // A missing callId throws JSONException, so handleResume is never reached without an ID.
        String callID = message.getString("callId");
        getCallManager().handleResume(callID);
    }
}
