package com.appsflyer.internal;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's the launch (conversion) task (as the code names it).
 */
public class AFf1fSDK extends AFf1uSDK {
    /** Extra data sent with the event, or null. */
    public Map<String, Object> copydefault;

    public AFf1fSDK(AFa1mSDK event, AFd1kSDK sdk) {
        super(AFf1wSDK.CONVERSION, new AFf1wSDK[0], sdk, event.getMonetizationNetwork(), null);
    }
}
