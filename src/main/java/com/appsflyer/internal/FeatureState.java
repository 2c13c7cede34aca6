/*
 * Pairs an enabled flag with a non-null config object; both are set in the constructor and nothing
 * in this class changes them afterward.
 */
package com.appsflyer.internal;

import androidx.annotation.NonNull;

public final class FeatureState {
    @NonNull
    public final AFi1uSDK config;
    private boolean enabled;

    public FeatureState(boolean enabled, @NonNull AFi1uSDK config) {
        this.enabled = enabled;
        this.config = config;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
