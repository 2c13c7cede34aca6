/*
 * Callback that receives a single non-null string result.
 */
package app.callback2;

import androidx.annotation.NonNull;

public interface ResultCallback {
    void onResult(@NonNull String result);
}
