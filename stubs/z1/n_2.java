package z1;

import android.content.Intent;

/**
 * Stand-in for Facebook's callback manager (as the code names it): it routes activity results to
 * the SDK; with no SDK activity started, none is its own.
 */
public class n_2 {

    /** Makes callback managers. */
    public static final class a_2 {
        private a_2() {
        }

        public static n_2 a() {
            return new n_2();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
