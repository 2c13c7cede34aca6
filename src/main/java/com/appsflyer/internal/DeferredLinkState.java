/*
 * Passes null, null and false to BaseState and reports StateType.DLSDK as its state.
 */
package com.appsflyer.internal;

public final class DeferredLinkState extends BaseState {

    public DeferredLinkState() {
        super(null, null, false);
    }

    @Override
    public final StateType getState() {

        return StateType.DLSDK;
    }

}
