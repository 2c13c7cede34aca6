/*
 * Immutable record of one request's outcome: status, message, numeric code, start and end times,
 * response object, raw body and any thrown error.
 */
package com.appsflyer.internal;

import androidx.annotation.NonNull;

public final class RequestResult {
    public final String body;
    public final int code;
    public final long endTime;
    public final Throwable error;
    @NonNull
    public final String message;
    public final AFi1uSDK response;
    public final String status;
    public final long startTime;

    /**
     * Parameters come in a different order from the field declarations: status, message, start,
     * end, code, response, body, then error.
     */
    public RequestResult(String status, @NonNull String message, long startTime, long endTime, int code, AFi1uSDK response, String body, Throwable error) {
        this.status = status;
        this.message = message;
        this.startTime = startTime;
        this.endTime = endTime;
        this.code = code;
        this.response = response;
        this.body = body;
        this.error = error;
    }
}
