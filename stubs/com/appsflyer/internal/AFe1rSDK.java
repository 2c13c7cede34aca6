package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's validated field (as the code names it): a value, or the
 * reason it is invalid.
 */
public final class AFe1rSDK<T> {
    private final T value;
    private final String error;

    public AFe1rSDK(T value, String error) {
        this.value = value;
        this.error = error;
    }

    public T getValue() {
        return value;
    }

    public String getError() {
        return error;
    }

    public boolean isValid() {
        return error == null;
    }
}
