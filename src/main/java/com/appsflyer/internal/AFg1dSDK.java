package com.appsflyer.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Evaluates an event.
 */
public interface AFg1dSDK {
    /**
     * Evaluates the given event.
     *
     * @param event the event to evaluate.
     * @return the result of the evaluation.
     */
    Boolean getCurrencyIso4217Code(@NotNull AFg1gSDK event);
}
