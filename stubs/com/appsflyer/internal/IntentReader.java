package com.appsflyer.internal;

import android.content.Intent;

/**
 * Stand-in for the attribution SDK's safe intent reader: a bad extra reads as absent.
 */
public final class IntentReader {
    private final Intent intent;

    public IntentReader(Intent intent) {
        this.intent = intent;
    }

    public Object getParcelableExtra(String name) {
        try {
            return intent.getParcelableExtra(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getStringExtra(String name) {
        try {
            return intent.getStringExtra(name);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
