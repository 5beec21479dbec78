/*
 * Serves the IVqoService binder interface by turning call state, inPtt state, Wi-Fi state events
 * and stored Wi-Fi settings into supplicant and driver commands. Those commands go out through
 * IWifiManager.doSlnkSuppCmd or the external wlan_custom_app executable. The constructor wires
 * things in a fixed order: it loads the channel keys, registers a SettingsObserver on the settings
 * URIs, then queues the initial configuration messages on EventHandler. Text events reach
 * handleVqoEvent, directly or as EventHandler message 1; it updates inCall/inPtt, reapplies
 * roaming and TSPEC commands, and records each event in a fixed-size LogBuffer. buildDumpString
 * reports the connection, settings, channel list and those records.
 */
package com.welviro.slnkvqo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.cisco.callquality.R;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import common.BandPreferenceManager;
import app.channel.ReleaseDate;
import app.channel.WifiSettings;
import config.ManagedConfig;
import helpers.ArrayChecks;
import helpers.TextChecks;
import remote.IVqoService;

public class SlnkVqoServiceImpl extends IVqoService.Stub {
    /**
     * Each package here gets its own explicit NETWORK_CHANGE broadcast from
     * broadcastNetworkChange; adding an entry adds one more broadcast per network change.
     */
    private static final String[] broadcastPackages = new String[]{
            "com.welviro.example.serial", "com.cerner.careaware.dialer"};
    /**
     * Registered on every watched settings URI in registerContentObservers, so it must exist
     * before that method runs.
     */
    public SettingsObserver settingsObserver;
    /**
     * Created in the constructor with no Looper argument, so it binds to the Looper of the thread
     * that builds this service; all queued configuration work runs there.
     */
    public EventHandler eventHandler;
    public ManagedConfig managedConfig;
    private final Context context;
    private IWifiManager wifiManager;
    /**
     * Set by event 158 and read together with inPtt; while either is true, applyCallState uses the
     * in-call roaming values and updateRssiThreshold holds back the standby trigger.
     */
    private boolean inCall = false;
    private boolean inPtt = false;
    /**
     * Standby roam trigger as text, cached by updateRssiThreshold and reused by applyCallState
     * when a call or inPtt session ends, so that leaving a call restores the configured value.
     */
    private String rssiThreshold;
    /**
     * Every per-channel setting key, filled once by loadChannelKeys; SettingsObserver uses it to
     * tell a channel URI apart from the other settings URIs.
     */
    private List<String> channelKeys = new ArrayList<>();
    private LogBuffer logBuffer;
    private WifiNetworkMonitor wifiMonitor;

    /**
     * Order matters here: channelKeys must be loaded before registerContentObservers walks it, and
     * settingsObserver must exist before it is registered. The initial config messages are delayed
     * 100 ms, so they run on the handler after construction returns.
     */
    SlnkVqoServiceImpl(Context context) {
        super();
        this.context = context;
        this.eventHandler = new EventHandler();
        this.wifiManager =
                IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE));

        // Formats the build timestamp in GMT so the logged release date does not depend on the
        // device time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        VQOapp.logInfo("SlnkVQOSrvImpl", "Build version: 25.0.88583-cisco, built on: " +
                dateFormat.format(ReleaseDate.releaseDate) + " GMT");

        // Attempt to connect to Welviro supplicant
        this.executeSupplicantCommand("slnkVQOconnect");

        this.managedConfig = new ManagedConfig(context);
        VQOapp.logDebug("SlnkVQOSrvImpl", "initializing managed config");
        this.managedConfig.initialize();

        this.loadChannelKeys();
        // Register observer for settings changes
        this.settingsObserver = new SettingsObserver(new Handler());
        registerContentObservers();

        // Queues the UAPSD, FT, CCKM, RSSI threshold, default channel list and band messages; they
        // also run again with no delay when a state event reports the supplicant started or
        // connect mode.
        scheduleInitialConfig(100);
        // The log buffer is created here, after the observers are registered and the initial
        // messages are queued; handleVqoEvent appends to it, so events must not reach it before
        // this line.
        this.logBuffer = new LogBuffer();

        // Only on devices flagged VQOapp.isOrion does the wlan_custom_app tool get its "-V" call
        // at start-up.
        if (VQOapp.isOrion) {
            this.executeWlanCustomCommand("-V");
        }
    }

    /**
     * Reads the stored CCKM preference (default "true") and turns it into 0 or 1 for the
     * SLNK_CCKM_PREF command. Only the exact text "false" gives 0; "False", "0" or any other
     * non-empty value gives 1, and an empty value keeps the default 1. Example: stored "false"
     * sends "SLNK_CCKM_PREF 0". The command is sent only when isCckmSupported() is true; otherwise
     * only the warning is logged.
     */
    private void updateCckmPreference() {
        VQOapp.logDebug("SlnkVQO", "Inside updateCCKMpreference...");
        String preferredState =
                WifiSettings.getSetting(context, context.getResources().getString(R.string.key_cckm_preferred),
                        2, String.valueOf(true));
        int convertToint = 1;

        try {
            if (!TextChecks.isEmpty(preferredState)) {
                // equals is case-sensitive, so only lower-case "false" disables the preference.
                convertToint = preferredState.equals("false") ? 0 : 1;
            }
        } catch (NullPointerException e) {
            // Fall back to enabling the preference
            VQOapp.logError("SlnkVQO", String.format("Error in CCKM Preference %s",
                    e.getMessage()));
            convertToint = 1;
        }

        VQOapp.logInfo("SlnkVQO", String.format("Updating CCKM Preferences with %s",
                "SLNK_CCKM_PREF " + convertToint));

        // The log line above is written even when the platform flag is off, so a log showing the
        // value does not prove the command went out.
        if (isCckmSupported()) {
            VQOapp.logInfo("SlnkVQO", String.format("Sending command : %s", "SLNK_CCKM_PREF " + convertToint));
            this.executeSupplicantCommand("SLNK_CCKM_PREF " + convertToint);
        }
    }

    /**
     * Runs after every change to inCall or inPtt. With either flag set it adds the voice TSPEC
     * (only when the TSPEC preference is exactly "true"), starts NSTAT and sets the roam trigger
     * to 60 with delta 3. When both are clear it deletes the voice TSPEC, stops NSTAT and restores
     * the trigger to rssiThreshold with delta 5. On platforms that are neither isOrion nor isBcm,
     * only the TSPEC and NSTAT commands are sent.
     */
    private void applyCallState() {
        // Setup call quality commands for each supported platform.
        boolean callActive = inCall || inPtt;

        /* TSPEC config */
        String voiceTspecPref = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_tspec_preferred), 2
                , "true");

        if (callActive) {
            // The preference string is compared exactly, so a stored "TRUE" skips the TSPEC
            // commands.
            if (voiceTspecPref.equals("true")) {
                VQOapp.logInfo("SlnkVQOSrvImpl", "send voice ADDTSPEC");
                this.executeSupplicantCommand("DRIVER ADDTSPEC 7001 6 2 1 6 0x80D6 0x80D6 0x14E60 0x14E60 0x14E60 0 "
                        + "0x5B8D80 0x2334 0 0 0 0 0 0");
            }

            /* Active call actions */
            VQOapp.logInfo("SlnkVQOSrvImpl", "Start call event");
            this.executeSupplicantCommand("NSTAT START");

            if (VQOapp.isOrion) {
                // Aggressive roaming scan settings for Orion devices
                this.executeWlanCustomCommand("-R 1 60");  // Set roam scan threshold to an RSSI value
                // of 60
                this.executeWlanCustomCommand("-R 2 3");  // Set roaming candidate channel scan delta
                // of 3

            } else if (VQOapp.isBcm) {
                // The same roam values as the isOrion branch, sent as DRIVER supplicant commands
                // instead of through wlan_custom_app.
                this.executeSupplicantCommand("DRIVER SETROAMTRIGGER 60");
                this.executeSupplicantCommand("DRIVER SETROAMDELTA 3");
            }
        } else {
            if (voiceTspecPref.equals("true")) {
                VQOapp.logInfo("SlnkVQOSrvImpl", "send voice DELTSPEC");
                this.executeSupplicantCommand("DRIVER DELTSPEC 7001");
            }

            /* Inactive call actions */
            VQOapp.logInfo("SlnkVQOSrvImpl", "Stop call event");
            this.executeSupplicantCommand("NSTAT STOP");

            if (VQOapp.isOrion) {
                // Moderate roaming scan settings for Orion devices
                this.executeWlanCustomCommand("-R 1 " + rssiThreshold);  // Set roam scan threshold to
                // the configured RSSI threshold
                this.executeWlanCustomCommand("-R 2 5");  // Set roaming candidate channel scan delta
                // of 5

            } else if (VQOapp.isBcm) {
                this.executeSupplicantCommand("DRIVER SETROAMTRIGGER " + rssiThreshold);
                this.executeSupplicantCommand("DRIVER SETROAMDELTA 5");
            }
        }
    }

    /**
     * Message 4 from SettingsObserver ends here: a selected channel key is set, a deselected one
     * is removed, both through ChannelSelectionUtils.
     */
    private void applyChannelState(String key, boolean isSelected) {
        if (isSelected) {
            ChannelSelectionUtils.setChannel(context, key);
        } else {
            ChannelSelectionUtils.removeChannel(context, key);
        }
    }

    /**
     * Builds SLNK_FT_PREF 0 or 1 from the stored FT preference the same way updateCckmPreference
     * does: only "false" gives 0, and empty or other text keeps 1. Example: stored "true" sends
     * "SLNK_FT_PREF 1". The command goes out only when isFtSupported() is true.
     */
    private void updateFtPreference() {
        VQOapp.logDebug("SlnkVQO", "Inside updateFTpreference...");
        String preferredState =
                WifiSettings.getSetting(context, context.getResources().getString(R.string.key_ft_preferred), 2,
                        String.valueOf(true));
        int convertToint = 1;

        try {
            if (!TextChecks.isEmpty(preferredState)) {
                convertToint = preferredState.equals("false") ? 0 : 1;
            }
        } catch (NullPointerException | NumberFormatException e) {
            // Fall back to enabling the preference
            VQOapp.logError("SlnkVQO", String.format("Error in FT Preference %s",
                    e.getMessage()));
            convertToint = 1;
        }

        VQOapp.logInfo("SlnkVQO", String.format("Updating FT Preferences with %s",
                "SLNK_FT_PREF " + convertToint));

        if (isFtSupported()) {
            VQOapp.logError("SlnkVQO", String.format("Sending command : %s", "SLNK_FT_PREF " + convertToint));
            this.executeSupplicantCommand("SLNK_FT_PREF " + convertToint);
        }
    }

    /**
     * Called on a DisconnectedState event; it sends the DELTSPEC with first argument 7002, the
     * same number addVideoTspec uses for its ADDTSPEC, and only when the TSPEC preference is
     * "true".
     */
    private void deleteVideoTspec() {
        /* TSPEC config */
        String videoTspecPref = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_tspec_preferred), 2
                , "true");

        if (videoTspecPref.equals("true")) {
            VQOapp.logInfo("SlnkVQOSrvImpl", "send video DELTSPEC");
            this.executeSupplicantCommand("DRIVER DELTSPEC 7002");
        }
    }

    /**
     * Called on an L2ConnectedState event. It first lets
     * ChannelSelectionUtils.disconnectIfChannelExcluded act on the new connection, then adds the
     * video TSPEC when the TSPEC preference is exactly "true".
     */
    private void addVideoTspec() {
        ChannelSelectionUtils.disconnectIfChannelExcluded(this, null);

        /* TSPEC config */
        String videoTspecPref = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_tspec_preferred), 2
                , "true");

        if (videoTspecPref.equals("true")) {
            VQOapp.logInfo("SlnkVQOSrvImpl", "send video ADDTSPEC");
            this.executeSupplicantCommand("DRIVER ADDTSPEC 7002 4 2 1 4 0x30 0x30 0x1F4 0x1F4 0x1F4 0 0x5B8D80 0x2334 0 " +
                    "0 0 0 0 0");
        }
    }

    /**
     * No setting is read here: whenever VQOapp.supportsUapsd is set, it always sends "DRIVER
     * SETUAPSD 0".
     */
    private void updateUapsdPreference() {
        VQOapp.logDebug("SlnkVQO", "Inside updateUAPSDpreference...");

        if (isUapsdSupported()) {
            VQOapp.logInfo("SlnkVQO", String.format("Sending command : %s", "DRIVER SETUAPSD 0"));
            this.executeSupplicantCommand("DRIVER SETUAPSD 0");
        }
    }

    /**
     * Posts six messages with the same delay. Handler keeps messages due at the same time in the
     * order they were sent, so they run as UAPSD (8), FT (6), CCKM (7), RSSI threshold (2),
     * default channel list (5) and band preference (3). The delay is in milliseconds: 100 from the
     * constructor, 0 from rescheduleInitialConfig.
     */
    private void scheduleInitialConfig(int delaytime) {
        VQOapp.logInfo("SlnkVQOSrvImpl", "Setting initial configs");
        // UAPSD preference
        Message uapsd = Message.obtain(null, 8);
        this.eventHandler.sendMessageDelayed(uapsd, delaytime);
        // FT preference
        Message ft = Message.obtain(null, 6);
        this.eventHandler.sendMessageDelayed(ft, delaytime);
        // CCKM preference
        Message cckm = Message.obtain(null, 7);
        this.eventHandler.sendMessageDelayed(cckm, delaytime);
        // RSSI threshold
        Message rssi = Message.obtain(null, 2);
        this.eventHandler.sendMessageDelayed(rssi, delaytime);
        // Default channel list
        Message channels = Message.obtain(null, 5);
        this.eventHandler.sendMessageDelayed(channels, delaytime);
        // Band preference
        Message band = Message.obtain(null, 3);
        this.eventHandler.sendMessageDelayed(band, delaytime);
    }

    /**
     * Called on a HANDOFF event. On Android 12 (S) and later the connection info comes
     * asynchronously from a one-shot network callback; on earlier versions it is read directly
     * from IWifiManager and broadcast at once. Any failure is logged and no broadcast is sent.
     */
    private void refreshConnectionInfo() {
        WifiInfo info;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerNetworkCallback();
            } else {
                info = this.wifiManager.getConnectionInfo(this.context.getPackageName());
                this.broadcastNetworkChange(info);
            }

        } catch (Exception e) {
            VQOapp.logException("SlnkVQOSrvImpl", "Couldn't retrieve Connection Info", e);
        }
    }

    /**
     * Sends one broadcast per listed package, each addressed with setPackage and carrying BSSID,
     * RSSI and SSID. FLAG_INCLUDE_STOPPED_PACKAGES lets packages in the stopped state receive it.
     * A failure for one package is logged and the loop goes on to the next.
     */
    private void broadcastNetworkChange(WifiInfo info) {
        for (String broadcastPackage :
                broadcastPackages) {
            try {
                Intent intent = new Intent();
                intent.setPackage(broadcastPackage);
                intent.setAction("com.cisco.callquality.action.NETWORK_CHANGE");
                intent.putExtra("BSSID", info.getBSSID());
                intent.putExtra("RSSI", info.getRssi());
                intent.putExtra("SSID", info.getSSID());
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                this.context.sendBroadcast(intent);
            } catch (Exception e) {
                VQOapp.logError("SlnkVQOSrvImpl", "Couldn't Broadcast Network change to " + broadcastPackage);
            }
        }
    }

    /**
     * Watches the low-RSSI URI, every channel key URI, the 2.4 GHz, 5 GHz and auto band URIs, the
     * 6 GHz URI only when is6GhzSupported, and the FT and CCKM boolean URIs. All of them share
     * settingsObserver, which tells them apart by URI in onChange; a new watched setting needs a
     * matching branch there.
     */
    private void registerContentObservers() {
        VQOapp.logDebug("SlnkVQOSrvImpl", "Registering content observers");
        this.context.getContentResolver().registerContentObserver(WifiSettings.getLowRssiUri(this.context), true,
                this.settingsObserver);
        registerChannelObservers();
        this.context.getContentResolver().registerContentObserver(WifiSettings.getBand24Uri(this.context),
                true,
                this.settingsObserver);
        this.context.getContentResolver().registerContentObserver(WifiSettings.getBand5Uri(this.context),
                true,
                this.settingsObserver);

        if (VQOapp.is6GhzSupported) {
            this.context.getContentResolver().registerContentObserver(WifiSettings.getBand6Uri(this.context),
                    true,
                    this.settingsObserver);
        }

        this.context.getContentResolver().registerContentObserver(WifiSettings.getBandAutoUri(this.context),
                true,
                this.settingsObserver);
        this.context.getContentResolver().registerContentObserver(WifiSettings.buildUri(this.context,
                        "boolean",
                        context.getResources().getString(R.string.key_ft_preferred)), true,
                this.settingsObserver);
        this.context.getContentResolver().registerContentObserver(WifiSettings.buildUri(this.context,
                        "boolean",
                        context.getResources().getString(R.string.key_cckm_preferred)), true,
                this.settingsObserver);
    }

    /**
     * Registers one observer per entry in channelKeys, so it must run after loadChannelKeys; an
     * empty list registers nothing.
     */
    private void registerChannelObservers() {
        for (String key : channelKeys) {
            this.context.getContentResolver().registerContentObserver(WifiSettings.getBooleanUri(context, key), true,
                    this.settingsObserver);
        }
    }

    /**
     * Gate for updateCckmPreference: it returns VQOapp.supportsCckm and logs a warning each time
     * the flag is off.
     */
    private boolean isCckmSupported() {
        if (VQOapp.supportsCckm) {
            return true;
        } else {
            VQOapp.logWarning("SlnkVQOSrvImpl", "Platform doesn't support CCKM preference");
            return false;
        }
    }

    /**
     * Gate for updateFtPreference: it returns VQOapp.supportsFt and logs a warning when it is off.
     */
    private boolean isFtSupported() {
        if (VQOapp.supportsFt) {
            return true;
        } else {
            VQOapp.logWarning("SlnkVQOSrvImpl", "Platform doesn't support FT preference");
            return false;
        }
    }

    /**
     * Gate for updateUapsdPreference: it returns VQOapp.supportsUapsd and logs a warning when it
     * is off.
     */
    private boolean isUapsdSupported() {
        if (VQOapp.supportsUapsd) {
            return true;
        } else {
            VQOapp.logWarning("SlnkVQOSrvImpl", "Platform doesn't support UAPSD preference");
            return false;
        }
    }

    /**
     * Any exception from the binder call, a RemoteException included, is logged and turned into
     * the string "failed", so callers get a string back rather than an exception.
     */
    private String doSupplicantCommand(String command) {
        try {
            return this.wifiManager.doSlnkSuppCmd(command);
        } catch (Exception e) {
            VQOapp.logException("SlnkVQOSrvImpl", "Error executing supplicant command", e);
            return "failed";
        }
    }

    /**
     * The callback asks for FLAG_INCLUDE_LOCATION_INFO so that the WifiInfo it receives can carry
     * BSSID and SSID. It acts only on the first capabilities change: it broadcasts, hands the info
     * to wifiMonitor and unregisters. wifiMonitor is assigned before register so the callback can
     * reach it. A new monitor is built on every call.
     */
    private void registerNetworkCallback() {
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback(
                ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
            @Override
            public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
                WifiInfo info = (WifiInfo) networkCapabilities.getTransportInfo();

                broadcastNetworkChange(info);
                wifiMonitor.setWifiInfo(info);
                wifiMonitor.unregister();
            }
        };
        wifiMonitor = new WifiNetworkMonitor(callback);
        wifiMonitor.register(true);
    }

    /**
     * Concatenates the 2.4 GHz array, the four 5 GHz arrays and, only when is6GhzSupported, the
     * four 6 GHz arrays, keeping resource order and any duplicates. It appends without clearing,
     * so a second call would double the list.
     */
    private void loadChannelKeys() {
        this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_2_4GHz)));
        this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_5GHz_s1)));
        this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_5GHz_s2)));
        this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_5GHz_s3)));
        this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_5GHz_s4)));

        if (VQOapp.is6GhzSupported) {
            this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_6GHz_s1)));
            this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_6GHz_s2)));
            this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_6GHz_s3)));
            this.channelKeys.addAll(Arrays.asList(context.getResources().getStringArray(R.array.key_array_6GHz_s4)));
        }
    }

    /**
     * Re-reads the low-RSSI threshold and caches it. It sends SETROAMTRIGGER only while no call
     * and no inPtt session is active, because during one applyCallState keeps the trigger at 60
     * and restores the cached value when the call ends.
     */
    public void updateRssiThreshold() {
        this.rssiThreshold = String.valueOf(WifiSettings.getLowRssiThreshold(this.context));
        if (!inCall && !inPtt) {
            VQOapp.logInfo("SlnkVQOSrvImpl", "Apply RSSI Threshold - " + this.rssiThreshold);
            this.executeSupplicantCommand("DRIVER SETROAMTRIGGER " + this.rssiThreshold);
        }
    }

    /**
     * Blocks the caller until doSupplicantCommand finishes on a pooled thread, then returns its
     * reply. An interruption or execution failure returns "failed". Every call in this file
     * ignores the result.
     */
    @Override
    public String executeSupplicantCommand(String command) {
        VQOapp.logDebug("SlnkVQOSrvImpl", "executing supplicant command");
        Future<String> future =
                Executors.newCachedThreadPool().submit(() -> doSupplicantCommand(command));

        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            return "failed";
        }
    }

    /**
     * Binder dump entry point: callers without the DUMP permission get only a denial line with
     * their pid and uid; the others get buildDumpString output.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (this.context.checkCallingOrSelfPermission(Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {
            pw.println("Permission Denial: can't dump WifiServiceSlnk from from pid="
                    + Binder.getCallingPid()
                    + ", uid=" + Binder.getCallingUid());
            return;
        }
        pw.println();
        pw.println(buildDumpString());
        pw.flush();
    }

    /**
     * Runs wlan_custom_app with the given arguments appended after a space. Runtime.exec(String)
     * splits on whitespace, so "-R 1 60" becomes three arguments. It waits for the process to
     * exit, then joins stdout lines with no separators. A non-zero exit status, or any launch or
     * read error, is logged and returns "failed".
     */
    public String executeWlanCustomCommand(String command) {
        VQOapp.logInfo("SlnkVQOSrvImpl", "Executing orion wlan_custom_app command: " + command);
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("wlan_custom_app " + command);

            int status = p.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String inputLine;
            StringBuilder pResponse = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                pResponse.append(inputLine);
            }
            String response = pResponse.toString();

            if (status != 0) {
                throw new Exception("Command failed: " + response);
            } else {
                VQOapp.logInfo("SlnkVQOSrvImpl", "Executed wlan custom app command successfully: " + response);
            }
            return response;
        } catch (Exception e) {
            VQOapp.logException("SlnkVQOSrvImpl", "Error executing wlan custom app command", e);
            return "failed";
        } finally {
            // Closes the process's streams.
            if (p != null) {
                // Destroying the process in finally runs on success and on failure alike, so no
                // child process is left behind.
                p.destroy();
            }
        }
    }

    /**
     * Synchronized so concurrent dump and getDump calls build their reports one at a time. Every
     * setting shown defaults to "true" when unset. When the enabled channel set is null or empty,
     * the saved channel list is printed instead. Only a RemoteException is caught, in which case
     * the lines built so far are returned.
     */
    public synchronized String buildDumpString() {
        StringBuilder dumpBuilder = new StringBuilder("SlnkVQOSrvImpl");

        try {
            WifiInfo info = this.wifiManager.getConnectionInfo(this.context.getPackageName());
            if (info != null) {
                dumpBuilder.append("\n " + info.toString());
            }

            dumpBuilder.append("\n InCall: " + this.inCall + ", InPtt: " + this.inPtt);
            dumpBuilder.append("\n StandbyRssiThreshold: "
                    + WifiSettings.getLowRssiThreshold(this.context));

            boolean fastTransition = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_ft_preferred), 2
                    , "true").equals("true");
            boolean cckmEnabled = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_cckm_preferred), 2
                    , "true").equals("true");
            boolean bandAuto = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_auto), 2
                    , "true").equals("true");
            boolean band2GHz = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_2_4GHz), 2
                    , "true").equals("true");
            boolean band5GHz = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_5GHz), 2
                    , "true").equals("true");
            // The 6 GHz setting is always read, but it is printed only when is6GhzSupported; it is
            // still passed to getEnabledChannels either way.
            boolean band6GHz = WifiSettings.getSetting(context, context.getResources().getString(R.string.key_wifi_band_6GHz), 2
                    , "true").equals("true");
            dumpBuilder.append("\n FT preference: " + fastTransition);
            dumpBuilder.append("\n CCKM preference: " + cckmEnabled);
            dumpBuilder.append("\n Auto: " + bandAuto);
            dumpBuilder.append("\n 2.4 GHz: " + band2GHz);
            dumpBuilder.append("\n 5.0 GHz: " + band5GHz);

            if (VQOapp.is6GhzSupported) {
                dumpBuilder.append("\n 6.0 GHz: " + band6GHz);
            }

            Set<?> channels = ChannelSelectionUtils.getEnabledChannels(context, band2GHz, band5GHz, band6GHz);

            dumpBuilder.append("\n Channel list: " + String.valueOf(channels == null || channels.isEmpty()
                    ? ChannelSelectionUtils.getSavedChannelList(context) : channels));
            dumpBuilder.append("\n Log Record:");
            dumpBuilder.append("\n total records=" + this.logBuffer.getTotal());

            // Indexes go through getRecord, so rec[0] is the oldest record kept even after the
            // buffer has wrapped.
            for (int i = 0; i < this.logBuffer.size(); ++i) {
                dumpBuilder.append("\n rec[" + i + "]: " + this.logBuffer.getRecord(i).toString());
            }
        } catch (RemoteException e) {
            VQOapp.logException("SlnkVQOSrvImpl", "Error getting dump", e);
        }

        return dumpBuilder.toString();
    }

    /**
     * The first whitespace token is the event id, parsed with Integer.decode, so "0xC8
     * ConnectModeState" is handled like "200 ConnectModeState". If the first token cannot be
     * parsed, the event is dropped after a warning and is not logged. An event with no tokens
     * keeps id 0 and falls to the default branch as UNKNOWN_EVENT.
     */
    public void handleVqoEvent(String event) {
        VQOapp.logDebug("SlnkVQOSrvImpl", "Recieved VQO event - " + event);
        StringTokenizer tokenizer = new StringTokenizer(event);

        int id = 0;
        if (tokenizer.hasMoreTokens()) {
            try {
                id = Integer.decode(tokenizer.nextToken());
            } catch (Exception e) {
                VQOapp.logWarning("SlnkVQOSrvImpl",
                        "Unable to parse VQO event");
                return;
            }
        }

        switch (id) {
            // Wi-Fi state events: ConnectModeState or SupplicantStartedState reapplies the whole
            // initial config with no delay, L2ConnectedState adds the video TSPEC and
            // DisconnectedState removes it. Any other state is only logged.
            case 200:
                String state = tokenizer.nextToken();
                if (state.equals("ConnectModeState") || state.equals(
                        "SupplicantStartedState")) {
                    rescheduleInitialConfig();
                } else if (state.equals("L2ConnectedState")) {
                    addVideoTspec();
                } else if (state.equals("DisconnectedState")) {
                    deleteVideoTspec();
                }
                logBuffer.append("WIFI_STATE_EVENT:" + state);
                break;
            case 201:
                logBuffer.append("NSTAT_EVENT:" + event);
                break;
            // "158 1" sets inCall, while "158 0" or an unparsable value clears it; applyCallState
            // then reapplies roaming and TSPEC settings from the combined inCall/inPtt state.
            case 158:
                try {
                    this.inCall = Integer.decode(tokenizer.nextToken()) == 1;
                } catch (Exception e) {
                    VQOapp.logWarning("SlnkVQOSrvImpl",
                            "Unable to parse incall state");
                    this.inCall = false;
                }

                applyCallState();
                logBuffer.append("INCALL_EVENT:" + this.inCall);
                break;
            case 159:
                logBuffer.append("TX_PWR_CHNG_EVENT:" + event);
                break;
            case 160:
                logBuffer.append("ROAM_REASON_EVENT:" + event);
                break;
            // Same as 158 but for inPtt; because applyCallState ORs the two flags, ending one
            // keeps the in-call settings while the other is still set.
            case 161:
                try {
                    this.inPtt = Integer.decode(tokenizer.nextToken()) == 1;
                } catch (Exception e) {
                    VQOapp.logWarning("SlnkVQOSrvImpl",
                            "Unable to parse inptt state");
                    this.inPtt = false;
                }
                applyCallState();
                logBuffer.append("INPTT_EVENT:" + this.inPtt);
                break;
            // A handoff logs the event and then refreshes connection info, which broadcasts
            // NETWORK_CHANGE to the listed packages.
            case 162:
                logBuffer.append("HANDOFF_EVENT:" + event);
                refreshConnectionInfo();
                break;
            default:
                VQOapp.logError("SlnkVQOSrvImpl",
                        "Recieved invalid event - " + event);
                logBuffer.append("UNKNOWN_EVENT:" + event);
        }
    }

    /**
     * Same six messages as at start-up, but due at once, so they run as soon as the handler is
     * free.
     */
    private void rescheduleInitialConfig() {
        this.scheduleInitialConfig(0);
    }

    @Override
    public String getDump() {
        return this.buildDumpString();
    }

    public IWifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * Every watched URI reaches this one onChange, which maps it to an EventHandler message. It
     * uses dispatchMessage, so the handler runs at once on the observer's thread instead of being
     * queued.
     */
    class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            VQOapp.logDebug("SlnkVQOSrvImpl",
                    "VQO content observer called for " + uri);

            // Low-RSSI changes run updateRssiThreshold through message 2; the auto band toggle
            // runs the band preference through message 3.
            if (uri.equals(WifiSettings.getLowRssiUri(SlnkVqoServiceImpl.this.context))) {
                Message msg = Message.obtain(null, 2);
                SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
            } else if (uri.equals(WifiSettings.getBandAutoUri(SlnkVqoServiceImpl.this.context))) {
                Message msg = Message.obtain(null, 3);
                SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
            } else if (uri.equals(WifiSettings.getBand24Uri(SlnkVqoServiceImpl.this.context))) {
                // While auto band is on, changes to a single band are ignored, because the band
                // preference in use comes from auto mode.
                if (WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_auto)
                        , 2,
                        "true").equals("true")) {
                    return;
                }

                // Keep at least one band enabled
                if (!WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_2_4GHz)
                        , 2,
                        "true").equals("true")
                        && !WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_5GHz)
                        , 2, "true").equals("true") && !WifiSettings.getSetting(SlnkVqoServiceImpl.this.context,
                        context.getResources().getString(R.string.key_wifi_band_6GHz)
                        , 2, "true").equals("true")) {
                    // Turning off the last enabled band is refused: the band just changed is
                    // written back to "true" and no band message is dispatched. Example: 5 GHz and
                    // 6 GHz already off, then 2.4 GHz switched off, so 2.4 GHz is set on again.
                    WifiSettings.setSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_2_4GHz),
                            "true", 2);
                } else {
                    Message msg = Message.obtain(null, 3);
                    SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
                }
            } else if (uri.equals(WifiSettings.getBand5Uri(SlnkVqoServiceImpl.this.context))) {
                // Same rule as the 2.4 GHz branch, for the 5 GHz key.
                if (WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_auto)
                        , 2,
                        "true").equals("true")) {
                    return;
                }

                if (!WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_5GHz)
                        , 2,
                        "true").equals("true")
                        && !WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_2_4GHz)
                        , 2, "true").equals("true") && !WifiSettings.getSetting(SlnkVqoServiceImpl.this.context,
                        context.getResources().getString(R.string.key_wifi_band_6GHz)
                        , 2, "true").equals("true")) {
                    WifiSettings.setSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_5GHz),
                            "true", 2);
                } else {
                    Message msg = Message.obtain(null, 3);
                    SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
                }
            } else if (uri.equals(WifiSettings.getBand6Uri(SlnkVqoServiceImpl.this.context))) {
                // Same rule as the 2.4 GHz branch, for the 6 GHz key.
                if (WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_auto)
                        , 2,
                        "true").equals("true")) {
                    return;
                }

                if (!WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_6GHz)
                        , 2,
                        "true").equals("true")
                        && !WifiSettings.getSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_2_4GHz)
                        , 2, "true").equals("true") && !WifiSettings.getSetting(SlnkVqoServiceImpl.this.context,
                        context.getResources().getString(R.string.key_wifi_band_5GHz)
                        , 2, "true").equals("true")) {
                    WifiSettings.setSetting(SlnkVqoServiceImpl.this.context, context.getResources().getString(R.string.key_wifi_band_6GHz),
                            "true", 2);
                } else {
                    Message msg = Message.obtain(null, 3);
                    SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
                }
            } else if (uri.equals(WifiSettings.buildUri(SlnkVqoServiceImpl.this.context,
                    "boolean", context.getResources().getString(R.string.key_ft_preferred)))) {
                Message msg = Message.obtain(null, 6);
                SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
            } else if (uri.equals(WifiSettings.buildUri(SlnkVqoServiceImpl.this.context,
                    "boolean", context.getResources().getString(R.string.key_cckm_preferred)))) {
                Message msg = Message.obtain(null, 7);
                SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
            } else {
                // Any other URI is taken as a possible channel: its last path segment must match
                // an entry in channelKeys. The new value is true unless the stored text differs
                // from "true" ignoring case, and it goes out as message 4 with "channel" and
                // "value" extras. A URI that matches nothing is ignored.
                String channelKey = uri.getLastPathSegment();
                if (channelKeys != null && !channelKeys.isEmpty()) {
                    if (ArrayChecks.contains(channelKeys.toArray(), channelKey)) {
                        Message msg = Message.obtain(null, 4);
                        Bundle data = new Bundle();
                        data.putString("channel", channelKey);
                        data.putBoolean("value", WifiSettings.getSetting(SlnkVqoServiceImpl.this.context,
                                channelKey, 2
                                , "true").equalsIgnoreCase("true"));
                        msg.setData(data);
                        SlnkVqoServiceImpl.this.eventHandler.dispatchMessage(msg);
                    }
                }
            }
        }
    }

    // Ring buffer of timestamped event records
    private class LogBuffer {
        /**
         * Slots 0 to 299 fill in order first; after that, head marks the oldest slot and the next
         * one to overwrite.
         */
        private ArrayList<String> entries = new ArrayList<>(300);
        private int capacity = 300;
        private int head = 0;
        /**
         * Counts every append ever made, including records already overwritten, so it can be
         * larger than size().
         */
        private int total = 0;

        @SuppressLint("DefaultLocale")
        private String timestamp() {
            Calendar c = Calendar.getInstance();
            return String.format("%tm-%td %tH:%tM:%tS.%tL", c, c, c, c, c, c);
        }

        /**
         * Once full, each append overwrites the oldest slot and moves head on, wrapping 299 back
         * to 0. Example: after 302 appends, slots 0 and 1 hold records 301 and 302, head is 2 and
         * total is 302.
         */
        synchronized void append(String entry) {
            total++;
            if (entries.size() < capacity) {
                entries.add(timestamp() + " " + entry);
            } else {
                entries.set(head, timestamp() + " " + entry);
                head++;
                if (head >= capacity) head = 0;
            }
        }

        /**
         * Maps a logical index, counted from the oldest record, to a slot by offsetting from head
         * and wrapping at capacity. Example: head 2 and i 299 gives t = 301 - 300 = 1, the newest
         * record. Before the buffer wraps head is 0, so i maps straight to a slot; an index past
         * size() returns the text "null".
         */
        synchronized String getRecord(int i) {
            int t = head + i;
            if (t >= capacity) t -= capacity;
            if (t >= size()) return "null";
            return entries.get(t);
        }

        synchronized int getTotal() {
            return total;
        }

        synchronized int size() {
            return entries.size();
        }
    }

    /**
     * Central switch for the service's message codes: 1 event text, 2 RSSI threshold, 3 band
     * preference, 4 single channel, 5 default channel list, 6 FT, 7 CCKM, 8 UAPSD. Queued messages
     * run on the Looper this handler was bound to; messages from SettingsObserver run at once on
     * the observer's thread.
     */
    class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SlnkVqoServiceImpl.this.handleVqoEvent(msg.getData().getString("event"));
                    break;
                case 2:
                    SlnkVqoServiceImpl.this.updateRssiThreshold();
                    break;
                case 3:
                    // Band handling is delegated to the shared BandPreferenceManager instance,
                    // which gets this service as its argument.
                    BandPreferenceManager.Companion.getInstance().applyBandPreference(SlnkVqoServiceImpl.this);
                    break;
                case 4:
                    // Reads the "channel" and "value" extras placed in the Bundle by
                    // SettingsObserver.
                    SlnkVqoServiceImpl.this.applyChannelState(msg.getData().getString("channel")
                            , msg.getData().getBoolean(
                                    "value"));
                    break;
                case 5:
                    if (SlnkVqoServiceImpl.this.context != null) {
                        ChannelSelectionUtils.setDefaultChannelList(SlnkVqoServiceImpl.this.context);
                    } else {
                        VQOapp.logWarning("SlnkVQOSrvImpl", "No context available to apply channel list");
                    }

                    break;
                case 6:
                    SlnkVqoServiceImpl.this.updateFtPreference();
                    break;
                case 7:
                    SlnkVqoServiceImpl.this.updateCckmPreference();
                    break;
                case 8:
                    SlnkVqoServiceImpl.this.updateUapsdPreference();
                    break;
                default:
                    // Unknown codes go to the base Handler and are otherwise ignored.
                    super.handleMessage(msg);
            }
        }
    }
}
