/*
 * Reads the active network from Android's ConnectivityManager to tell whether a connection exists
 * and whether it is Wi-Fi or another type.
 */
package app.sysinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {

  private final ConnectivityManager connectivityManager;

  public NetworkState(Context context) {
    connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public NetworkType getNetworkType() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    // No active network maps to NONE.
    if (info == null) {
      return NetworkType.NONE;
    }
    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
      return NetworkType.WIFI;
    } else {
      return NetworkType.MOBILE;
    }
  }

  public boolean isConnected() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    // A network can be active without being connected yet, so both checks are needed.
    return ((info != null) && info.isConnected());
  }

  public enum NetworkType {
    NONE, MOBILE, WIFI
  }
}
