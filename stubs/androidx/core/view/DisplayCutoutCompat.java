package androidx.core.view;

/**
 * Stand-in for AndroidX core's DisplayCutoutCompat (served only as an AAR): the safe insets around a
 * display cutout.
 */
public class DisplayCutoutCompat {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    DisplayCutoutCompat(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getSafeInsetLeft() {
        return left;
    }

    public int getSafeInsetTop() {
        return top;
    }

    public int getSafeInsetRight() {
        return right;
    }

    public int getSafeInsetBottom() {
        return bottom;
    }
}
