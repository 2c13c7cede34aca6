/*
 * Holds an error code and a message.
 */
package com.ironsource.sdk.data;

/**
 * Stand-in for the ad SDK's error.
 */
public class SdkError {
    private final int code;
    private final String message;

    public SdkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
