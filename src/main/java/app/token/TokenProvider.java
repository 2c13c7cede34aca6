/*
 * Declares a token source that returns a token directly or through an asynchronous Play services
 * Task, and registers listeners of a marker type.
 */
package app.token;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

@KeepForSdk
public interface TokenProvider {

  /** Marker interface for token listeners. */
  @KeepForSdk
  interface TokenListener {}

  @KeepForSdk
  String getToken();

  @NonNull
  @KeepForSdk
  Task<String> requestToken();

  @KeepForSdk
  void addTokenListener(TokenListener listener);
}
