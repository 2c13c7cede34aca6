package com.appsflyer.internal;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handles event values of a given event type.
 */
public interface AFg1sSDK {
    /**
     * @param eventValues    The event values.
     * @param eventTypeEnum  The event type.
     */
    void getCurrencyIso4217Code(@NotNull Map<String, Object> eventValues, @NotNull AFf1wSDK eventTypeEnum);
}
