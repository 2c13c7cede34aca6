package e0;

import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * Stand-in for AndroidX core's window insets (as the code names it): e() gives the display
 * cutout's safe insets, or null when the screen has none.
 */
public class t0_2 {

    /** The safe insets around a display cutout: a left, b top, c right, d bottom. */
    public static class Cutout {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;

        Cutout(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int a() {
            return left;
        }

        public int b() {
            return top;
        }

        public int c() {
            return right;
        }

        public int d() {
            return bottom;
        }
    }

    private final WindowInsets insets;

    public t0_2(WindowInsets insets) {
        this.insets = insets;
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    public Cutout e() {
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return null;
        }
        return new Cutout(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(),
                cutout.getSafeInsetBottom());
    }
}
