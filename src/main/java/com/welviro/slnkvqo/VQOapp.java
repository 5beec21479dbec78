package com.welviro.slnkvqo;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.util.Log;

/**
 * The application: holds the app context, the wifi_slnk service object, the
 * platform facts of the device and the logging helpers.
 */
public class VQOapp extends Application {
  private static Context appContext;

  /** The wifi_slnk service; CheckStickyService creates it. */
  public static SlnkVqoServiceImpl slnkService;

  // Platform facts, read once from the device in onCreate. Plain fields, so that a run can pick a
  // platform.
  public static boolean isOrion;
  public static boolean isBcm;
  /** Channel lists and roam settings go through the wlan_custom_app tool. */
  public static boolean usesCustomCommand;
  /** Channel lists go to the driver as DRIVER SETCHANNELLIST. */
  public static boolean usesSetChannelList;
  public static boolean supportsFt;
  public static boolean supportsCckm;
  public static boolean supportsUapsd;
  public static boolean is6GhzSupported;

  public static Context getAppContext() {
    return appContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
    setPlatform(SystemProperties.get("ro.hardware.wlan", ""));
    is6GhzSupported = getSystemService(WifiManager.class).is6GHzBandSupported();
  }

  /**
   * Sets the platform facts from the name of the device's Wi-Fi chip, such as "orion" or "bcm".
   */
  public static void setPlatform(String wlanChip) {
    isOrion = wlanChip.startsWith("orion");
    isBcm = wlanChip.startsWith("bcm");
    usesCustomCommand = isOrion;
    usesSetChannelList = isBcm;
    supportsFt = isOrion || isBcm;
    supportsCckm = isOrion || isBcm;
    supportsUapsd = isBcm;
  }

  public static void log(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void logDebug(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void logInfo(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void logWarning(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void logError(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void logException(String tag, String msg, Exception e) {
    Log.e(tag, msg, e);
  }
}
