package com.appsflyer.deeplink;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's deep link: the values the link carried.
 */
public class DeepLink {
    private final Map<String, Object> values;

    public DeepLink(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}
