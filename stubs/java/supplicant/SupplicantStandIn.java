/*
 * Stand-in for the device's Wi-Fi supplicant and driver, which are a device and are not rebuilt
 * here. It works from its own state: a BSS table read from stubs/bss.txt (the system property
 * supplicant.bss may name another file) and an association with one BSS of it (the first, or the
 * one that the property supplicant.associated names). It records every command in order.
 */
package supplicant;

import android.net.wifi.IWifiManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiSsid;
import android.os.IBinder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupplicantStandIn implements IWifiManager {
    private static SupplicantStandIn instance;
    private final List<String> commands = new ArrayList<>();
    /** BSSID to the BSS's key=value lines, as the supplicant answers "BSS <bssid>". */
    private final Map<String, String> bssTable = new LinkedHashMap<>();
    private String associated;

    private SupplicantStandIn() {
        String file = System.getProperty("supplicant.bss", "stubs/bss.txt");
        try {
            for (String block : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).split("\n\\s*\n")) {
                String bss = block.trim();
                String bssid = field(bss, "bssid");
                if (bssid != null) {
                    bssTable.put(bssid, bss + "\n");
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("no BSS table at " + file, e);
        }
        associated = System.getProperty("supplicant.associated",
                bssTable.isEmpty() ? null : bssTable.keySet().iterator().next());
    }

    public static synchronized SupplicantStandIn getInstance() {
        if (instance == null) {
            instance = new SupplicantStandIn();
        }
        return instance;
    }

    /** Drops this stand-in, so that the next getInstance starts from the data file again. */
    public static synchronized void reset() {
        instance = null;
    }

    /** The commands received so far, in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    private static String field(String bss, String key) {
        for (String line : bss.split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }

    @Override
    public synchronized String doSlnkSuppCmd(String command) {
        commands.add(command);
        if (command.startsWith("BSS ")) {
            return bssTable.getOrDefault(command.substring(4).trim(), "");
        }
        if (command.equals("DISCONNECT")) {
            associated = null;
        }
        return "OK";
    }

    @Override
    public synchronized WifiInfo getConnectionInfo(String callingPackage) {
        WifiInfo info = new WifiInfo();
        String bss = associated == null ? null : bssTable.get(associated);
        if (bss == null) {
            info.setSupplicantState(SupplicantState.DISCONNECTED);
            return info;
        }
        info.setSSID(WifiSsid.fromBytes(field(bss, "ssid").getBytes(StandardCharsets.UTF_8)));
        info.setBSSID(associated);
        info.setRssi(Integer.parseInt(field(bss, "level")));
        info.setFrequency(Integer.parseInt(field(bss, "freq")));
        info.setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public int getVerboseLoggingLevel() {
        return 0;
    }

    /** The radio's 6 GHz band: on unless the system property supplicant.6ghz is false. */
    @Override
    public boolean is6GHzBandSupported() {
        return Boolean.parseBoolean(System.getProperty("supplicant.6ghz", "true"));
    }
}
