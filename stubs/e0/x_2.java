package e0;

import android.view.View;

/**
 * Stand-in for AndroidX core's window-insets listener (as the code names it).
 */
public interface x_2 {
    t0_2 a(View view, t0_2 insets);
}
