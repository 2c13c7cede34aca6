package com.facebook;

import android.content.Intent;

/**
 * Stand-in for Facebook's callback manager: it routes activity results to
 * the SDK; with no SDK activity started, none is its own.
 */
public class CallbackManager {

    /** Makes callback managers. */
    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
