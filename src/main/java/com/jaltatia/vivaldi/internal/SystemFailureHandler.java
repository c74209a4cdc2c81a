/*
 * Forwards a system failure message to the entry point, which tells each registered session
 * listener; the message contents are not read.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

/**
 * Handle SYSTEM_FAILURE messages by notifying the session listeners.
 */

public class SystemFailureHandler extends BaseMessageHandler {


    public SystemFailureHandler(UnifiedCommunicationImpl unifiedCommunication) {
        super(unifiedCommunication);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) {
        getUnifiedCommunication().notifySystemFailure();
    }
}
