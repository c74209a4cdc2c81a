/*
 * Converts the data object of a topic data reply into plain Java maps and lists and hands it to
 * the manager as the topic's current contents. Nested objects and arrays are converted
 * recursively, so listeners get no org.json container types.
 */
package com.jaltatia.vivaldi.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for TOPIC_DATA server messages.
 */
public class TopicDataHandler extends BaseTopicHandler {

    public TopicDataHandler(TopicManager messageManager) {
        super(messageManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String topicName = serverMessage.getString("topic");
        // optJSONObject gives null when data is missing or is not an object, and that null is
        // passed on as the topic data.
        JSONObject data = serverMessage.optJSONObject("data");
        Map<String, Object> topicData = parseData(data);
        getMessageManager().onTopicConnected(topicName, topicData);
    }

    private Map<String, Object> parseData(JSONObject data) throws JSONException {
        Map<String, Object> result = null;
        if (data != null) {
            result = jsonToMap(data);
        }
        return result;
    }

    private Map<String, Object> jsonToMap(JSONObject data) throws JSONException {
        // A LinkedHashMap keeps the keys in the order the JSONObject iterator returns them.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = data.get(key);
            value = convertJsonValue(value);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Scalars and JSONObject.NULL pass through unchanged; only objects and arrays are converted,
     * so {"a":[1,{"b":2}]} becomes a map a -> [1, {b=2}].
     */
    private Object convertJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            value = jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            value = jsonToList((JSONArray) value);
        }
        return value;
    }

    private List<Object> jsonToList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<Object>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            value = convertJsonValue(value);
            list.add(value);
        }
        return list;
    }
}
