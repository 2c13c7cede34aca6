package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's in-app event (as the code names it).
 */
public class AFa1mSDK {
    private final String name;
    private final java.util.Map<String, Object> params = new java.util.HashMap<>();

    public AFa1mSDK(String name) {
        this.name = name;
    }

    /** The event's name as the server knows it: trimmed, lower case. */
    public static String getRevenue(String eventName) {
        return eventName == null ? null : eventName.trim().toLowerCase(java.util.Locale.ROOT);
    }

    public String getName() {
        return name;
    }

    /** The event's parameters. */
    public java.util.Map<String, Object> getMonetizationNetwork() {
        return params;
    }

    /** True for the launch event, which is sent as a conversion. */
    public boolean getCurrencyIso4217Code() {
        return name == null;
    }
}
