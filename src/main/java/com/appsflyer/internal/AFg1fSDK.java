package com.appsflyer.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Matches an event.
 */
public interface AFg1fSDK {
    /**
     * Checks whether the given event matches.
     *
     * @param event the event to check.
     * @return true if the event matches, otherwise false.
     */
    boolean getCurrencyIso4217Code(@NotNull AFg1gSDK event);
}
