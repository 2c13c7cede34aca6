package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's task types (as the code names them).
 */
public enum AFf1wSDK {
    RC_CDN,
    FETCH_ADVERTISING_ID,
    CONVERSION,
    ARS_VALIDATE,
    PURCHASE_VALIDATE,
    EVENT,
    ATTRIBUTION,
    INSTALL
}
