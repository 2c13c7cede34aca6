package com.appsflyer.internal;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's listener of changed event data (as the code names it).
 */
public interface AFc1gSDK {
    void getMonetizationNetwork(Map<String, Object> data);
}
