package com.appsflyer.internal;

import android.content.Context;

/**
 * Stand-in for the attribution SDK's context delegate.
 */
public interface ContextHolderDelegate {
    Context getContext();
}
