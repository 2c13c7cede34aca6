package com.facebook;

/**
 * Stand-in for Facebook's access token tracker: it is told when the current
 * token changes, until it stops tracking.
 */
public abstract class AccessTokenTracker {
    private boolean tracking = true;

    /** The current token changed. */
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /** Stops tracking. */
    public void stopTracking() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }
}
