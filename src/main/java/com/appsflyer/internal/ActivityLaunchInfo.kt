package com.appsflyer.internal

import android.app.Activity

/**
 * Holds information about an [android.app.Activity] taken when it is launched.
 *
 * @property intent the activity's intent
 * @property activityId the value read from the activity via [ActivityInfoProvider.getActivityId]
 * @property launchSource the value read from the activity via [ActivityInfoProvider.getLaunchSource]
 */
internal class ActivityLaunchInfo(activity: Activity, sdk: ActivityInfoProvider) {
    /**
     * All three values are read once at construction, so later changes to the activity are not
     * reflected here.
     */
    val intent = activity.intent
    val activityId = sdk.getActivityId(activity)
    val launchSource = sdk.getLaunchSource(activity)
}
