/*
 * Passes the display name in a server message to the call manager for the call it names; getString
 * throws JSONException if callId or displayName is absent.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards a call's display name to the call manager.
 */
public class DisplayNameHandler extends BaseCallMessageHandler {

    public DisplayNameHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String callID = serverMessage.getString("callId");
        String displayName = serverMessage.getString("displayName");

        getCallManager().handleDisplayName(callID, displayName);
    }
}
