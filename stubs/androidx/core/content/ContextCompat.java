package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for AndroidX core's ContextCompat (served only as an AAR).
 */
public final class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
