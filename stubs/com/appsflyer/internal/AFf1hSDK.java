package com.appsflyer.internal;

import java.util.HashMap;

/**
 * Stand-in for the attribution SDK's install task (as the code names it).
 */
public class AFf1hSDK extends AFf1uSDK {
    public AFf1hSDK(AFd1kSDK sdk, String name) {
        super(AFf1wSDK.INSTALL, new AFf1wSDK[0], sdk, new HashMap<String, Object>(), null);
    }
}
