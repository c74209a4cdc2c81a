/*
 * Reads the call id, error type and reason phrase from a call error message and hands them to the
 * call manager; a missing field throws JSONException before anything is forwarded.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards call errors to the call manager.
 */
public class CallErrorHandler extends BaseCallMessageHandler {

    public CallErrorHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String callID = serverMessage.getString("callId");
        String errorType = serverMessage.getString("errorType");
        String reason = serverMessage.getString("reasonPhrase");
        getCallManager().handleError(callID, errorType, reason);
    }
}
