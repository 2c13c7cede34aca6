package com.appsflyer.internal;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import com.appsflyer.PurchaseHandler;

/**
 * Stand-in for the attribution SDK's purchase validation task (as the code names it): its type,
 * the tasks it waits for, its payload and the response once run. No validation server is
 * reached, so it never gets a response.
 */
public abstract class AFf1uSDK {

    /** Checks the payload's fields. */
    public static final class FieldValidator {
        /** The field's value, or an error when it is missing. */
        public AFe1rSDK<String> getMonetizationNetwork(Map<String, Object> map, String fieldName, String fallback) {
            Object value = map.get(fieldName);
            if (value != null) {
                return new AFe1rSDK<>(value.toString(), null);
            }
            return fallback != null ? new AFe1rSDK<>(fallback, null) : new AFe1rSDK<>(null, fieldName + " is missing");
        }
    }

    /** A response's status. */
    public static final class Response {
        private final int statusCode;

        public Response(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    protected final AFf1wSDK type;
    /** The task's type, as the queue reads it. */
    public final AFf1wSDK getCurrencyIso4217Code;
    /** The tasks that must run first. */
    protected final Set<AFf1wSDK> AFAdRevenueData = EnumSet.noneOf(AFf1wSDK.class);
    protected final AFd1kSDK sdk;
    protected final Map<String, Object> payload;
    protected final PurchaseHandler.PurchaseValidationCallback callback;
    protected final FieldValidator component2 = new FieldValidator();
    /** The response, null before one came. */
    protected Response areAllFieldsValid;

    protected AFf1uSDK(AFf1wSDK type, AFf1wSDK[] dependencies, AFd1kSDK sdk, Map<String, Object> payload,
            PurchaseHandler.PurchaseValidationCallback callback) {
        this.type = type;
        this.getCurrencyIso4217Code = type;
        for (AFf1wSDK dependency : dependencies) {
            AFAdRevenueData.add(dependency);
        }
        this.sdk = sdk;
        this.payload = payload;
        this.callback = callback;
    }

    /** Validates one field of the payload. */
    public AFe1rSDK<String> getCurrencyIso4217Code(Map<String, Object> map, String fieldName, String currencyIso4217Code) {
        return component2.getMonetizationNetwork(map, fieldName, currencyIso4217Code);
    }

    /** True when the task should be retried: only after a server error. */
    public boolean getMonetizationNetwork() {
        return areAllFieldsValid != null && areAllFieldsValid.getStatusCode() >= 500;
    }
}
