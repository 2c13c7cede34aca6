package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's kinds of state.
 */
public enum StateType {
    DLSDK
}
