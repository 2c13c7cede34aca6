package com.appsflyer.internal;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's the attribution task (as the code names it).
 */
public class AFf1dSDK extends AFf1uSDK {
    /** Extra data sent with the event, or null. */
    public Map<String, Object> copydefault;

    public AFf1dSDK(AFa1mSDK event, AFd1kSDK sdk) {
        super(AFf1wSDK.ATTRIBUTION, new AFf1wSDK[0], sdk, event.getMonetizationNetwork(), null);
    }
}
