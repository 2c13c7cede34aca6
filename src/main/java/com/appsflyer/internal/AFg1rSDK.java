package com.appsflyer.internal;

/**
 * Provides instances of {@link AFg1oSDK}.
 */
public interface AFg1rSDK {
    /**
     * @return instance of type {@link AFg1oSDK}
     */
    AFg1oSDK AFAdRevenueData();
}
