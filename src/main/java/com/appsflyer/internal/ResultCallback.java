/*
 * Contract to complete an operation, report success, and return its AFi1gSDK result.
 */
package com.appsflyer.internal;

public interface ResultCallback {

    void complete();
    boolean isSuccessful();
    AFi1gSDK getResult();
}
