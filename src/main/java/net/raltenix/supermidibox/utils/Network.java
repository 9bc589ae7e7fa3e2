/*
 * Reports whether the device has an active, connected network, and returns false when the context
 * or the connectivity service is missing or the query throws.
 */
package net.raltenix.supermidibox.utils;

import android.content.Context;
import android.util.Log;

public class Network
{
  public static boolean isNetworkAvailable(Context lContext)
  {
    if (lContext == null)
    {
      return false;
    }

    android.net.ConnectivityManager lConnectivityManager;
    lConnectivityManager = (android.net.ConnectivityManager) lContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (lConnectivityManager == null)
    {
      return false;
    }

    try
    {
      android.net.NetworkInfo lNetworkInfo;
      // getActiveNetworkInfo returns null when no network is active, hence the null check before
      // isConnected.
      lNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
      if (lNetworkInfo != null && lNetworkInfo.isConnected())
      {
        return true;
      }
    }
    catch (Exception lException)
    {
      Log.e("Volcano", "Volcano Network::isNetworkAvailable() " + lException.getMessage());
    }
    return false;
  }

}
