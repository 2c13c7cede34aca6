/*
 * Exposes the Android build id, device model and OS release string taken from android.os.Build.
 */
package app.sysinfo;

import android.os.Build;

public class DeviceInfo {
    public String getBuildId() {
        return Build.ID;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getVersion() {
        return Build.VERSION.RELEASE;
    }
}
