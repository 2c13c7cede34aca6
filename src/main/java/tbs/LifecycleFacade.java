package tbs;

import android.content.Intent;

/** A part of the activity that follows its Android lifecycle; a part overrides what it needs. */
public interface LifecycleFacade {

    /** True when the result was handled and no one else should see it. */
    default boolean androidOnActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** True when the back press was handled. */
    default boolean androidOnBackPressed() {
        return false;
    }

    default void androidOnDestroy() {
    }

    default void androidOnPause() {
    }

    default void androidOnResume() {
    }

    default void androidOnStart() {
    }

    default void androidOnStop() {
    }
}
