package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's event request (as the code names it).
 */
public abstract class AFh1hSDK {
    protected final String eventName;
    protected final Boolean flag;

    protected AFh1hSDK(String eventName, Boolean flag) {
        this.eventName = eventName;
        this.flag = flag;
    }

    /** The task type that sends it. */
    public abstract AFf1wSDK AFAdRevenueData();

    /** The event to send for a name. */
    public AFa1mSDK getMonetizationNetwork(String eventName) {
        return new AFa1mSDK(eventName);
    }
}
