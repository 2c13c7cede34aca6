/*
 * Holds a hit's parameters by name, in the order they were set.
 */
package org.matomo.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Matomo's tracking record: the parameters of one hit.
 */
public class TrackMe {
    private final Map<String, String> params = new LinkedHashMap<>();

    public TrackMe set(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String get(String key) {
        return params.get(key);
    }

    public Map<String, String> toMap() {
        return params;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
