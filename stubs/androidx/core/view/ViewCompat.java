package androidx.core.view;

import android.view.View;

/**
 * Stand-in for AndroidX core's ViewCompat (served only as an AAR).
 */
public final class ViewCompat {

    private ViewCompat() {
    }

    /** Sets the listener that the view's window insets go through. */
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets());
    }
}
