package tbs;

import android.app.Activity;

/** A service the activity starts by name; false when it could not start. */
public interface LaunchableService {
    boolean launchService(Activity activity);
}
