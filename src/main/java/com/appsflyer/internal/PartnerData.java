/*
 * Adds partner data to an event's parameter map.
 */
package com.appsflyer.internal;

import java.util.HashMap;
import java.util.Map;

public final class PartnerData {
    public Map<String, Object> pendingPartnerData = new HashMap<>();
    public final Map<String, Object> partnerData = new HashMap<>();

    public PartnerData() {}

    /**
     * partnerData is put as the same map instance under a top-level "partner_data" key, so it
     * recurs in every event, while pending data goes into the nested map and is used for one event
     * only.
     */
    public final void apply(Map<String, Object> eventParams) {
        if (!partnerData.isEmpty()) {
            eventParams.put("partner_data", partnerData);
        }
        if (!pendingPartnerData.isEmpty()) {
            Map<String, Object> revenueMap = EventParams.getNestedMap(eventParams);
            revenueMap.put("partner_data", pendingPartnerData);
            // The map now belongs to the event, so start a fresh one
            pendingPartnerData = new HashMap<>();
        }

    }

}
