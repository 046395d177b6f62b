/*
 * A store of values under string keys, backed by a HashMap so key order is not kept; it converts
 * to and from org.json objects.
 */
package com.bradalin.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Named values. Read back from JSON, an object becomes an ACObject and an array a List.
 */
public class ACObject {
    private final Map<String, Object> data = new HashMap<String, Object>();

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        // A value that is not a String throws ClassCastException; an absent key gives null.
        return (String) data.get(key);
    }

    public long getLong(String key) {
        // An absent key throws NullPointerException; any Number works, so a JSON int or double
        // reads as a long, with a double truncated.
        return ((Number) data.get(key)).longValue();
    }

    /**
     * Only the top level is rebuilt; nested values are handed to JSONObject.put as they are.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public void putJSON(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key that is already present is overwritten.
            data.put(key, fromJSON(json.get(key)));
        }
    }

    private static Object fromJSON(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            ACObject object = new ACObject();
            object.putJSON((JSONObject) value);
            return object;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJSON(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, so get returns null for it, just as for an absent key.
        return value == JSONObject.NULL ? null : value;
    }
}
