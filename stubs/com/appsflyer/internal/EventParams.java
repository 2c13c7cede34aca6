package com.appsflyer.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the attribution SDK's event parameters helper.
 */
public final class EventParams {

    private EventParams() {
    }

    /** The event's nested "eventValue" map, made when missing. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getNestedMap(Map<String, Object> eventParams) {
        Object nested = eventParams.get("eventValue");
        if (!(nested instanceof Map)) {
            nested = new HashMap<String, Object>();
            eventParams.put("eventValue", nested);
        }
        return (Map<String, Object>) nested;
    }
}
