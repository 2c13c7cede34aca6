package z1;

/**
 * Stand-in for Facebook's access token tracker (as the code names it): it is told when the current
 * token changes, until it stops tracking.
 */
public abstract class i_2 {
    private boolean tracking = true;

    /** The current token changed. */
    protected abstract void c(a_2 oldAccessToken, a_2 currentAccessToken);

    /** Stops tracking. */
    public void e() {
        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }
}
