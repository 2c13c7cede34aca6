package com.facebook;

/**
 * Stand-in for Facebook's result callback.
 */
public interface FacebookCallback<T> {
    /** The user cancelled. */
    void onCancel();

    /** It failed. */
    void onError(FacebookException error);

    void onSuccess(T result);
}
