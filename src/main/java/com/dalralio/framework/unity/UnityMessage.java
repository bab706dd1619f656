/*
 * Collects key/value pairs under a message name, in insertion order, and either renders them as a
 * JSON string or hands the name and values to UnityReflection.sendBigMessage.
 */
package com.dalralio.framework.unity;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * A named message to the game, with its values.
 */
public class UnityMessage {
    private final String name;
    private final LinkedHashMap<String, Serializable> values = new LinkedHashMap<>();

    public UnityMessage(String name) {
        this.name = name;
    }

    public UnityMessage put(String key, Serializable value) {
        // A repeated key replaces its earlier value; returning this lets calls to put be chained.
        values.put(key, value);
        return this;
    }

    public String toJson() {
        return new JSONObject(values).toString();
    }

    public void send() {
        UnityReflection.sendBigMessage(name, values);
    }
}
