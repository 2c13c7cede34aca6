/*
 * Per-Activity callback contract returning a network name and revenue text, plus an
 * Activity-creation hook.
 */
package com.appsflyer.internal;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

public interface ActivityListener {

    String getNetworkName(Activity activity);

    @NotNull
    String getRevenueValue(Activity activity);

    void onActivityCreated(@NotNull Activity activity);

}
