package androidx.core.view;

import android.view.View;

/**
 * Stand-in for AndroidX core's window-insets listener (served only as an AAR).
 */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
