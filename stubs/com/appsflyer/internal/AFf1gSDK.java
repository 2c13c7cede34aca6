package com.appsflyer.internal;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's the in-app event task (as the code names it).
 */
public class AFf1gSDK extends AFf1uSDK {
    /** Extra data sent with the event, or null. */
    public Map<String, Object> copydefault;

    public AFf1gSDK(AFa1mSDK event, AFd1kSDK sdk) {
        super(AFf1wSDK.EVENT, new AFf1wSDK[0], sdk, event.getMonetizationNetwork(), null);
    }
}
