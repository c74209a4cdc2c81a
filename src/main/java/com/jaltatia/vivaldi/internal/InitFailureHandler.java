/*
 * Turns an initialisation error message into a session-not-started notification on the entry
 * point, ignoring the message contents.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONObject;

public class InitFailureHandler extends BaseMessageHandler {

    public InitFailureHandler(UnifiedCommunicationImpl unifiedCommunication) {
        super(unifiedCommunication);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) {
        getUnifiedCommunication().notifySessionNotStarted();
    }
}
