/*
 * Builds JSON control messages that carry a type field plus key-value pairs given as alternating
 * arguments.
 */
package com.jaltatia.vivaldi.internal;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMessageBuilder {

    protected static JSONObject buildTypeMessage(final String type) {
        return buildMessage(type);
    }

    /**
     * Keys are turned into strings and must be unique, and since type is put first, passing type
     * as a key is rejected as a duplicate; a null value leaves its key out, because JSONObject.put
     * removes the entry. Example: buildMessage("X", "a", 1) gives {"type":"X","a":1}, while three
     * args throw.
     */
    protected static JSONObject buildMessage(final String type, final Object ... args) {
        if ((type == null) || (type.length() == 0)) {
            throw new IllegalArgumentException("Type must not be empty or null.");
        }

        if ((args.length % 2) != 0) {
            throw new IllegalArgumentException(String.format(
                    "Must be an even number of args - found %d.", args.length));
        }

        try {
            final JSONObject json = new JSONObject();
            json.put("type", type);

            for (int i = 0; i < args.length; i += 2) {
                final Object key = args[i];
                final Object value = args[i + 1];

                if (key == null) {
                    throw new IllegalArgumentException("Keys cannot be null.");
                }

                final String keyString = key.toString();
                if (json.has(keyString)) {
                    throw new IllegalArgumentException(String.format(
                            "Multiple values found for key - %s.", keyString));
                }
                json.put(keyString, value);
            }
            return json;
        } catch (JSONException ex) {
            // JSON errors, such as a non-finite number value, surface as the unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    public static JSONObject buildMultipartMessage(final int multipartId, final int finalMultipartId, final String content) {
        return buildMessage("MULTIPART",
                "multipartID", multipartId,
                "finalMultipartID", finalMultipartId,
                "content", content);
    }
}
