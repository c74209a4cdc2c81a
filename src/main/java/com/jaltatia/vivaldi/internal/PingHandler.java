/*
 * Routes every message it is given to PhoneImpl.handlePing through the manager held by
 * BaseCallMessageHandler.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

public class PingHandler extends BaseCallMessageHandler {

    public PingHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject message) {
        // The message body is not read; any such message calls handlePing.
        getCallManager().handlePing();
    }
}
