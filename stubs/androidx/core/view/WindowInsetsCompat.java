package androidx.core.view;

import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Stand-in for AndroidX core's WindowInsetsCompat (served only as an AAR): getDisplayCutout() gives the
 * display cutout's safe insets, or null when the screen has none.
 */
public class WindowInsetsCompat {

    private final WindowInsets insets;

    public WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    public DisplayCutoutCompat getDisplayCutout() {
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return null;
        }
        return new DisplayCutoutCompat(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(),
                cutout.getSafeInsetBottom());
    }
}
