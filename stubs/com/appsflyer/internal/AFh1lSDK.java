package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's attribution event (as the code names it).
 */
public class AFh1lSDK extends AFa1mSDK {
    public AFh1lSDK(String name) {
        super(name);
    }
}
