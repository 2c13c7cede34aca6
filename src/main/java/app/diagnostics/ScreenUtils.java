/*
 * Reads display density and the SDK level, and hides the system bars through a reflective call
 * that is guarded by API level.
 */
package app.diagnostics;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public class ScreenUtils {

    /**
     * Read once, when the class loads.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    public static int getSdkVersion() {
        return sdkVersion;
    }

    @SuppressWarnings("deprecation")
    public static int getDpi(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float w = displayMetrics.xdpi;
        float h = displayMetrics.ydpi;

        float dpiValX = (w + h) / 2.0f;
        float dpiValDensity = displayMetrics.densityDpi;

        // From API 14, the average of xdpi and ydpi is used and truncated, so 400.5 and 399.5 give
        // 400. A result under 20 falls back to densityDpi, as does any lower API level.
        int dpiVar = (int) (ScreenUtils.isSdkAtLeast14() ? dpiValX : dpiValDensity);
        if (dpiVar < 20) {
            dpiVar = (int) dpiValDensity;
        }
        Log.i("TBS", "DisplayMetrics xdpi:" + displayMetrics.xdpi + ", ydpi:" + displayMetrics.ydpi + ", densityDpi:" + dpiValDensity + ", DPI USED:" + dpiVar);
        return dpiVar;
    }

    public static void hideSystemUi(View view) {
        final int sdk = ScreenUtils.getSdkVersion();
        if (sdk >= 19) {
            // level 19 : SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            try {
                // The method is looked up reflectively, so a missing method is only logged; below
                // API 19 nothing is done.
                Method m = view.getClass().getMethod("setSystemUiVisibility", int.class);
                m.invoke(view, 5894);
            } catch (Throwable t) {
                System.err.println("SurfaceView.setSystemUiVisibility(HIDDEN) not available on API level " + sdk);
            }
        }
    }

    public static boolean isSdkAtLeast15() {
        return ScreenUtils.getSdkVersion() >= 15;
    }

    public static boolean isSdkAtLeast14() {
        return ScreenUtils.getSdkVersion() >= 14;
    }

    public static boolean isSdkAtLeast16() {
        return ScreenUtils.getSdkVersion() >= 16;
    }

}
