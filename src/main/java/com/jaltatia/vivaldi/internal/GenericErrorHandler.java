package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle GENERIC_ERROR messages by passing the error type and reason phrase
 * on to the session listeners.
 */
public class GenericErrorHandler extends BaseMessageHandler {

    public GenericErrorHandler(UnifiedCommunicationImpl unifiedCommunication) {
        super(unifiedCommunication);
    }

    @Override
    public final void handleMessage(JSONObject serverMessage) throws JSONException {
        // Both fields are required. If either is missing, getString throws and no listener is
        // notified.
        String error = serverMessage.getString("errorType");
        String reason = serverMessage.getString("reasonPhrase");
        getUnifiedCommunication().notifyGenericError(error, reason);
    }
}
