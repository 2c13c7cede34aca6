/*
 * Holds the debug geography set on the builder, which ignores its context and keeps no test
 * devices.
 */
package com.google.android.ump;

import android.content.Context;

/**
 * Stand-in for Google's User Messaging Platform debug settings.
 */
public class ConsentDebugSettings {

    /** The region a debug build pretends to be in. */
    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
        public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;

        private DebugGeography() {
        }
    }

    /** Builds the settings. */
    public static class Builder {
        private int geography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) {
            this.geography = geography;
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(geography);
        }
    }

    private final int debugGeography;

    ConsentDebugSettings(int debugGeography) {
        this.debugGeography = debugGeography;
    }

    public int getDebugGeography() {
        return debugGeography;
    }
}
