package org.evbevia.observerpro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

/**
 * Abstract so it is used only through its static methods.
 */
public abstract class NetworkUtil {

  private static final String TAG = NetworkUtil.class.getSimpleName();

  // @return true iff connected, internet connectivity permitting
  // @param requireWifi if true, result is true only if connected via wifi
  public static boolean isConnected(final Context context,
                                    final boolean requireWifi) {
    // Is the internet network available?
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Only the presence of an active network is checked, by the API available on the running
    // version. Either branch returns false when there is none.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // TODO use text resources: getString(R.string.activate_internet_connectivity)
      final Network activeNetwork = cm.getActiveNetwork();
      if (activeNetwork == null) {
        Log.d(TAG,
              "isConnected: getActiveNetwork returned null");
        return false;
      }
    } else {
      final NetworkInfo activeInfo = cm.getActiveNetworkInfo();
      if (activeInfo == null) {
        Log.d(TAG,
              "isConnected: getActiveNetworkInfo returned null");
        return false;
      }
    }

    // The wifi test runs on its own and does not check that wifi is the active network.
    if (requireWifi) {
      if (!isWifiConnected(context)) {
        Log.d(TAG, "isConnected: not wifi connected");
        return false;
      }
    }

    return true;
  }

  public static boolean isWifiConnected(final Context context) {
    // Taken from the application context so the WifiManager does not hold on to an Activity.
    final WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiMgr != null &&
        wifiMgr.isWifiEnabled()) {
      final WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
      // A network id of -1 means no network is connected.
      return wifiInfo != null && wifiInfo.getNetworkId() != -1;
    }
    // Wifi off, or no WifiManager, counts as not connected.
    return false;
  }
}
