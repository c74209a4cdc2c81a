/*
 * Forwards a server message's callId and sdp strings to the call manager's handleAnswer. A missing
 * key makes getString throw JSONException, which propagates to the caller.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSdpMessageHandler extends BaseCallMessageHandler{
    public RemoteSdpMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String callID = serverMessage.getString("callId");
        String sdp = serverMessage.getString("sdp");

        getCallManager().handleAnswer(callID,sdp);
    }
}
