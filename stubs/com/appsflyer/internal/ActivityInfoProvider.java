package com.appsflyer.internal;

import android.app.Activity;

/**
 * Stand-in for the attribution SDK's source of an activity's id and launch source.
 */
public interface ActivityInfoProvider {
    String getActivityId(Activity activity);

    String getLaunchSource(Activity activity);
}
