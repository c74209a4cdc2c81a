/*
 * Handles one incoming server message of the type it was registered for.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

public interface MessageHandler {

    void handleMessage(JSONObject message) throws JSONException;
}
