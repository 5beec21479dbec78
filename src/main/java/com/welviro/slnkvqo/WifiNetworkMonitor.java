package com.welviro.slnkvqo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Watches the Wi-Fi network through ConnectivityManager. Without a callback of the caller's, it
 * keeps the latest WifiInfo and announces it with ACTION_WIFI_INFO_UPDATED.
 */
public class WifiNetworkMonitor {
  public static final String ACTION_WIFI_INFO_UPDATED = "com.welviro.slnkvqo.ACTION_WIFI_INFO_UPDATED";
  private final Context context = VQOapp.getAppContext();
  private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
  private final ConnectivityManager.NetworkCallback callback;
  private boolean registered = false;
  private volatile WifiInfo wifiInfo;

  public WifiNetworkMonitor(ConnectivityManager.NetworkCallback callback) {
    this.callback = callback != null ? callback : new ConnectivityManager.NetworkCallback(
        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
      @Override
      public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        if (capabilities.getTransportInfo() instanceof WifiInfo) {
          announce((WifiInfo) capabilities.getTransportInfo());
        }
      }

      @Override
      public void onLost(Network network) {
        announce(null);
      }
    };
  }

  private void announce(WifiInfo info) {
    wifiInfo = info;
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_WIFI_INFO_UPDATED));
  }

  /**
   * Registers for the Wi-Fi network. The system then delivers the current capabilities to the
   * callback. With renew, a registration that stands is dropped first, so that they come anew.
   */
  public synchronized void register(boolean renew) {
    if (registered && !renew) {
      return;
    }
    unregister();
    NetworkRequest request = new NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build();
    connectivityManager.registerNetworkCallback(request, callback);
    registered = true;
  }

  public synchronized void unregister() {
    if (registered) {
      connectivityManager.unregisterNetworkCallback(callback);
      registered = false;
    }
  }

  public void release() {
    unregister();
    wifiInfo = null;
  }

  /**
   * Brings a new WifiInfo to the receivers, after a new Wi-Fi scan when fresh.
   */
  public void requestScan(boolean fresh) {
    if (fresh) {
      context.getSystemService(WifiManager.class).startScan();
    }
    register(true);
  }

  public WifiInfo getWifiInfo() {
    return wifiInfo;
  }

  public void setWifiInfo(WifiInfo wifiInfo) {
    this.wifiInfo = wifiInfo;
  }
}
