package com.jaltatia.vivaldi.internal;

import android.os.Build;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory class for SWIFT message instances.
 */
public abstract class SwiftMessageFactory extends JsonMessageBuilder {

    /**
     * Both strings are built once, when the class loads.
     */
    private static final String userAgent = "Android "+androidRelease()+" "+deviceModel();
    private static final String clientVersion = encodeClientVersion();

    /**
     * Build an INITIALISE message, triggering the creation of a SWIFT session.
     */
    public static JSONObject initialiseMessage() {
        return buildTypeMessage("INITIALISE");
    }

    /**
     * Build a message to inform the server of your capabilities.
     */
    public static JSONObject capabilitiesMessage() {
        try {
        // build the list of capabilities...
        JSONObject capabilityMap = new JSONObject();
        capabilityMap.put( "requires-trickle-ice", false );

        capabilityMap.put("supports-bundle", true);

        capabilityMap.put( "supports-renegotiation", true );

        // List of media transports supported.
        JSONArray mediaTransportArray = new JSONArray(Arrays.asList("WEBRTC_UDP"));
        capabilityMap.put("available-media-transports", mediaTransportArray );

        // client name
        capabilityMap.put( "client-name", "Android" );

        // client version
        capabilityMap.put( "client-version", clientVersion );

        // user agent
        capabilityMap.put( "user-agent", userAgent );

        // The user agent is sent at the top level as well as inside the capability map.
        return buildMessage( "CAPABILITIES", "user-agent", userAgent, "capabilities", capabilityMap );
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers need no catch.
            throw new IllegalArgumentException("Failed to build CAPABILITIES SWIFT message.", e);
        }
    }


    private static String androidRelease() {
        return Build.VERSION.RELEASE; // e.g. "4.0.3"
    }

    private static String deviceModel() {
        String manufacturer = Build.MANUFACTURER; // e.g. "Sony Ericsson"
        String model = Build.MODEL; // e.g. "K800"
        // This avoids repeating the maker when the model already begins with it, and the match is
        // case-sensitive. For example, "Sony Ericsson" and "K800" give "Sony Ericsson K800".
        if (model.startsWith(manufacturer)) {
            return model;
        }   else {
            return manufacturer + " " + model;
        }
    }

    private static String encodeClientVersion() {
        String clientVersion = "3.3.11.1.1";
        // Each dot group is padded to two digits and longer groups are kept whole. The result is
        // then right-padded with zeros to at least 8 characters, so "3.3.11.1.1" gives
        // "0303110101".
        String[] groups = clientVersion.split("\\.");
        String encoded = "";
        for (String s : groups) {
            if (s.length() == 1) s = "0" + s;
            encoded += s;
        }
        while (encoded.length() < 8) {
            encoded += "0";
        }
        return encoded;
    }
}
