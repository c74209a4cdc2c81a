/*
 * Reads the version from an initialisation success message, stores it on the entry point, then
 * reports the session as started.
 */
package com.jaltatia.vivaldi.internal;

import android.util.Log;

import org.json.JSONObject;

/**
 * Handler for the INITIALISATION_SUCCESS message.
 */
public class InitSuccessHandler extends BaseMessageHandler {

    private final String logTag = "InitSuccessHandler";

    public InitSuccessHandler(UnifiedCommunicationImpl unifiedCommunication) {
        super(unifiedCommunication);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) {
        // find out which version we are talking
        int swiftVersion = 0;
        // A missing field or text that is not a number is caught here and leaves the version at 0.
        try {
            String version = serverMessage.getString("swift-version");
            swiftVersion = Integer.valueOf( version );
            Log.d(logTag, "SWIFT version number " + version);
        } catch (Exception e) {
            Log.e(logTag, "Could not determine SWIFT version number.");
        }
        // Stored before the start notification so that a session fetched by a listener already
        // carries the version.
        getUnifiedCommunication().setSwiftVersion(swiftVersion);
        getUnifiedCommunication().notifySessionStarted();
    }
}
