/*
 * Shows the current Wi-Fi connection and refreshes it while the screen is in front. onResume sends
 * a supplicant SCAN and starts a Timer that runs RssiUpdateTask every 3000 ms; onPause stops it.
 * Below Android S each tick reads connection info from the wifi binder and calls showWifiInfo.
 * From S on, each tick only asks wifiMonitor for a scan, and WifiInfoReceiver calls showWifiInfo
 * when an ACTION_WIFI_INFO_UPDATED broadcast arrives. showWifiInfo fills the shared wifiDetails
 * from the supplicant's BSS entry and posts the text update to the UI thread.
 */
package com.welviro.slnkvqo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.IWifiManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.ServiceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cisco.callquality.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import base.BaseActivity;
import common.Triple;
import permission.PermissionHelper;
import app.channel.ChannelUtils;
import app.channel.WifiScanResult;

/**
 * Wi-Fi status screen for VQO.
 * This shows information about the current Wi-Fi connection used by this
 * device: SSID, BSSID, RSSI, noise, channel utilization, AP name and channel.
 * The data is refreshed every few seconds while the screen is visible. This
 * activity also takes care of displaying the options menu.
 */
public class Status extends BaseActivity {
  private final String tag = "VQOStatus";
  private Timer timer = null;
  private final long updateIntervalMs = 3000;
  /**
   * True makes the next tick on S and later pass true to requestScan, after which it is cleared.
   * It is set again when polling stops and after a permission grant.
   */
  private boolean scanPending = true;
  private WifiNetworkMonitor wifiMonitor;
  private IWifiManager wifiManager;
  private WifiInfoReceiver wifiReceiver;
  private WifiScanResult wifiDetails;
  private Triple<String, String, String> permissionRationale;
  /**
   * Requested on SDK above Q. onResume also checks them to close a rationale dialog that is still
   * showing.
   */
  private final String[] permissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
  /**
   * Held in a field initializer because the Activity Result API requires registration before the
   * activity is started.
   */
  private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
      new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
          PermissionHelper.onPermissionsResult(
            Status.this,
            permissions,
            permissionLauncher,
            permissionRationale,
            () -> {
              // Calling onResume directly restarts polling with a fresh scan request once the
              // permissions are granted.
              scanPending = true;
              onResume();
            });
        }
      });

  @Override
  protected boolean hasUpNavigation() {
    return false;
  }

  private void clearFields() {
    ((TextView) findViewById(R.id.SSID_value)).setText("");
    ((TextView) findViewById(R.id.BSSID_value)).setText("");
    ((TextView) findViewById(R.id.RSSI_value)).setText("");
    ((TextView) findViewById(R.id.BSS_noise_value)).setText("");
    ((TextView) findViewById(R.id.BSS_cu_value)).setText("");
    ((TextView) findViewById(R.id.BSS_apname_value)).setText("");
    ((TextView) findViewById(R.id.Channel_value)).setText("");
  }

  /**
   * Must run on the UI thread. Noise, utilization, channel and frequency come from the last
   * wifiDetails parse. For example, channel 36 at 5180 MHz gives "36, 5180 MHz, " followed by the
   * band title.
   */
  private void updateFields(String strSSID, String strBSSID, int rssi,
      String apName, String channelBand) {
    ((TextView) findViewById(R.id.SSID_value)).setText(strSSID);
    ((TextView) findViewById(R.id.BSSID_value)).setText(strBSSID);
    ((TextView) findViewById(R.id.RSSI_value)).setText(rssi + "");
    ((TextView) findViewById(R.id.BSS_noise_value)).setText(wifiDetails.getNoise());
    ((TextView) findViewById(R.id.BSS_cu_value)).setText(wifiDetails.getChannelUtilization());
    ((TextView) findViewById(R.id.BSS_apname_value)).setText(apName);
    ((TextView) findViewById(R.id.Channel_value)).setText(
        wifiDetails.getChannel() + ", " +
            wifiDetails.getFrequency() + " MHz, " +
            channelBand);
  }

  private void registerWifiReceiver() {
    Log.e(tag, "registerNetworkCallbackListener");
    IntentFilter i = new IntentFilter();
    i.addAction(WifiNetworkMonitor.ACTION_WIFI_INFO_UPDATED);
    LocalBroadcastManager
        .getInstance(this)
        .registerReceiver(wifiReceiver, i);
  }

  private void startPolling() {
    // A restart, such as the permission grant's onResume, first stops the running timer.
    stopPolling();
    timer = new Timer();
    // The zero delay runs the first update at once. Later runs follow every 3000 ms on the timer's
    // own thread.
    timer.schedule(new RssiUpdateTask(), 0, updateIntervalMs);

    if (Build.VERSION.SDK_INT >= VERSION_CODES.S)
      registerWifiReceiver();
  }

  private void stopPolling() {
    if (null != timer) {
      timer.cancel();
      // Setting timer to null lets a task that is still running see it and cancel itself.
      timer.purge();
      timer = null;
    }

    if (Build.VERSION.SDK_INT >= VERSION_CODES.S)
      unregisterWifiReceiver();
  }

  private void unregisterWifiReceiver() {
    Log.e(tag, "unregisterNetworkCallbackListener");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(wifiReceiver);
    // Resetting it here makes the first tick after the next start request a scan again.
    scanPending = true;
  }

  private void showWifiInfo(WifiInfo wifiInfo) {
    // Only a completed supplicant state counts as connected. A null info or any other state clears
    // the fields.
    if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
      String strSSID = ChannelUtils.unquote(wifiInfo.getSSID());
      String strBSSID = wifiInfo.getBSSID();
      int rssi = wifiInfo.getRssi();

      // Asks the supplicant for the BSS entry of the connected BSSID. The single wifiDetails
      // object is overwritten by each parse.
      String scanResults = VQOapp.slnkService.executeSupplicantCommand("BSS " + strBSSID);
      wifiDetails.parse(scanResults);

      String apName = ChannelUtils.unquote(wifiDetails.getVendorName());
      String newBandText = ChannelUtils.getBandTitle(this, wifiDetails.getFrequency());
      // The timer path calls this from a background thread, so the view update is posted to the UI
      // thread.
      runOnUiThread(() -> updateFields(strSSID, strBSSID, rssi, apName, newBandText));
    } else {
      clearOnUiThread();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    wifiDetails = new WifiScanResult();
    // Used only below Android S, where the timer reads connection info directly.
    wifiManager = IWifiManager.Stub.asInterface(ServiceManager.getService("wifi"));

    Log.d(tag, "VQO status activity starting");
    setContentView(R.layout.activity_status);
    // The started service creates VQOapp.slnkService if it does not exist, which the supplicant
    // commands here rely on.
    startService(new Intent(this, CheckStickyService.class));
    // From Android R on, the monitor and receiver are created and location permissions are
    // requested with a rationale dialog.
    if (Build.VERSION.SDK_INT > VERSION_CODES.Q) {
      wifiMonitor = new WifiNetworkMonitor(null);
      wifiReceiver = new WifiInfoReceiver();
      permissionRationale =
          new Triple<>(
              getString(R.string.permission_title),
              getString(R.string.location_permission_msg),
              getString(R.string.permission_button_text));
      PermissionHelper.requestPermissions(this, permissions, permissionLauncher, permissionRationale);
    }
  }

  @Override
  protected void onDestroy() {
    // wifiMonitor stays null on Q and below.
    if (null != wifiMonitor)
      wifiMonitor.release();
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Show the about screen
    if (id == R.id.menu_about) {
      startActivity(new Intent(this, About.class));
      return true;
    }

    // Launch app preferences
    if (id == R.id.menu_settings) {
      startActivity(new Intent(this, VQOPreferenceActivity.class));
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    stopPolling();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Returning from system settings with the permissions granted dismisses a rationale dialog
    // that would otherwise stay on screen.
    if (Build.VERSION.SDK_INT > VERSION_CODES.Q
        && PermissionHelper.dialog != null
        && PermissionHelper.dialog.isShowing()) {
      if (PermissionHelper.hasPermissions(this, permissions))
        PermissionHelper.dialog.dismiss();
    }

    // The null check covers the case where the sticky service has not yet created slnkService.
    if (null != VQOapp.slnkService)
      VQOapp.slnkService.executeSupplicantCommand("SCAN");
    startPolling();
  }

  private void clearOnUiThread() {
    runOnUiThread(() -> clearFields());
  }

  private class RssiUpdateTask extends TimerTask {

    private final String tag = "VQOStatusUpdateTask";

    @Override
    public void run() {
      // cancel() stops later runs only, so this run still completes.
      if (timer == null)
        cancel();
      try {

        // The SCAN output is only logged. Any exception in this block is logged, and the timer
        // keeps running for the next tick.
        String strOutput = VQOapp.slnkService.executeSupplicantCommand("SCAN");
        Log.e(tag, "Scan results: " + strOutput);

        // On S and later, results reach the screen through WifiInfoReceiver rather than through
        // this task.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.S) {
          wifiMonitor.requestScan(scanPending);
          if (scanPending)
            scanPending = false;
        } else {
          WifiInfo wifiInfo = wifiManager
              .getConnectionInfo(
                  getApplicationContext().getPackageName());
          showWifiInfo(wifiInfo);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        Log.e(tag, "Error trying to update RSSI: " + ex.getMessage());
      }
    }
  }

  private class WifiInfoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
      // Reads the latest WifiInfo that the monitor holds when the update broadcast arrives.
      WifiInfo wifiInfo = wifiMonitor.getWifiInfo();
      showWifiInfo(wifiInfo);
    }
  }
}
