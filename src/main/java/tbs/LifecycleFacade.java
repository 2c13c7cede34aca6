package tbs;

import android.content.Intent;

/** A part of the activity that follows its Android lifecycle. */
public interface LifecycleFacade {

    /** True when the result was handled and no one else should see it. */
    boolean androidOnActivityResult(int requestCode, int resultCode, Intent data);

    /** True when the back press was handled. */
    boolean androidOnBackPressed();

    void androidOnDestroy();

    void androidOnPause();

    void androidOnResume();

    void androidOnStart();

    void androidOnStop();
}
