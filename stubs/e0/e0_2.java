package e0;

import android.view.View;

/**
 * Stand-in for AndroidX core's ViewCompat (as the code names it).
 */
public final class e0_2 {

    private e0_2() {
    }

    /** Sets the listener that the view's window insets go through. */
    public static void Q(View view, x_2 listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.a(v, new t0_2(insets)).toWindowInsets());
    }
}
