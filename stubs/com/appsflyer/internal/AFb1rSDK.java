package com.appsflyer.internal;

import com.appsflyer.AppsFlyerConversionListener;

/**
 * Stand-in for the attribution SDK's shared state (as the code names it): the conversion listener.
 */
public final class AFb1rSDK {
    private static final AFb1rSDK INSTANCE = new AFb1rSDK();

    public AppsFlyerConversionListener getRevenue;

    public static AFb1rSDK getRevenue() {
        return INSTANCE;
    }
}
