package installer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.config.GameConfig;

/**
 * Determines whether the running Android build came from Amazon's Appstore.
 *
 * <ul>
 *   <li><b>Debug flag</b> — {@code GameConfig.debugMode}. When true,
 *       always reports {@code true}.</li>
 *   <li><b>Installer-package lookup</b> — asks the OS which package installed
 *       us. An installer package starting with {@code com.amazon} means Amazon's
 *       Appstore; {@code com.android.vending} means Play Store.</li>
 * </ul>
 *
 * <p>The result is cached.</p>
 */
public abstract class InstallerDetector {

    /**
     * Null until the first call; after that it holds the answer for the rest of the process.
     * Access is not synchronized, so concurrent first calls may each run detection.
     */
    private static Boolean cachedResult;

    /** @return true if {@link app.config.GameConfig#debugMode} is on — short-circuits detection. */
    public static boolean isFlagEnabled() {
        return GameConfig.debugMode;
    }

    /**
     * @return true if this install came from Amazon's Appstore.
     * Safe to call repeatedly — result is cached.
     */
    public static boolean isInstalledFromAmazon(Activity context) {
        // Once cached, later changes to the debug flag are ignored.
        if (cachedResult != null) return cachedResult;

        if (InstallerDetector.isFlagEnabled()) {
            cachedResult = true;
        } else {
            try {
                // getInstallerPackageName returns null when the installer is unknown; that ends up
                // as false.
                Context appContext = context.getApplicationContext();
                String installer = appContext.getPackageManager()
                        .getInstallerPackageName(appContext.getPackageName());
                // Any installer package starting with com.amazon counts as Amazon.
                if (installer != null && installer.startsWith("com.amazon")) {
                    cachedResult = true;
                } else if ("com.android.vending".equals(installer)) {
                    cachedResult = false;
                } else {
                    cachedResult = false;
                }
            } catch (Throwable t) {
                // Any Throwable, errors included, is logged and treated as not Amazon, and that
                // false is cached too.
                Log.e("AmazonHelper", "Failure during installer detection", t);
                cachedResult = false;
            }
        }

        return cachedResult;
    }
}
