package com.appsflyer.internal;

/**
 * Immutable holder of a key, a long value and a flag.
 */
public final class AFg1mSDK {
    public final String getRevenue;
    public final long AFAdRevenueData;
    /**
     * Read only through getMonetizationNetwork(); the other two fields are public and final.
     */
    private final boolean enabled;

    public AFg1mSDK(String key, long timestamp, boolean enabled) {
        this.getRevenue = key;
        this.AFAdRevenueData = timestamp;
        this.enabled = enabled;
    }

    public final boolean getMonetizationNetwork() {
        return enabled;
    }
}
