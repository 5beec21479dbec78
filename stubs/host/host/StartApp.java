/*
 * The start: runs the app in the Android host stand-in (Robolectric), doing only the host's part.
 * It creates the application, launches the launcher activity Status to resumed, starts the service
 * that Status asks for, and delivers the associated network's capabilities (the supplicant
 * stand-in's associated BSS) to the registered network callbacks, as Android's connectivity
 * service would. After a few status refreshes it prints the status screen and the commands that
 * the supplicant stand-in received. The property wlan.chip picks the device platform (bcm).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.IWifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.cisco.callquality.R;
import com.welviro.slnkvqo.CheckStickyService;
import com.welviro.slnkvqo.Status;
import com.welviro.slnkvqo.VQOapp;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import supplicant.SupplicantStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final int REFRESHES = 3;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VQOapp.setPlatform(System.getProperty("wlan.chip", "bcm"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityController<Status> controller = Robolectric.buildActivity(Status.class).create();
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CheckStickyService.class, serviceIntent).create().startCommand(0, 1);
        controller.start().postCreate(null).resume().visible();

        for (int i = 0; i < REFRESHES; i++) {
            Thread.sleep(i == 0 ? 500 : 3000);
            deliverCapabilities(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        Status status = controller.get();
        System.out.println("Status screen:");
        print(status, "SSID", R.id.SSID_value);
        print(status, "BSSID", R.id.BSSID_value);
        print(status, "RSSI", R.id.RSSI_value);
        print(status, "Noise", R.id.BSS_noise_value);
        print(status, "Channel utilization", R.id.BSS_cu_value);
        print(status, "AP name", R.id.BSS_apname_value);
        print(status, "Channel", R.id.Channel_value);
        System.out.println("Supplicant commands:");
        for (String command : SupplicantStandIn.getInstance().getCommands()) {
            System.out.println("  " + command);
        }
        controller.pause().stop().destroy();
    }

    public static void deliverCapabilities(Context context) throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(
                IWifiManager.Stub.asInterface(null).getConnectionInfo(context.getPackageName()));
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities);
        }
    }

    private static void print(Status status, String label, int id) {
        System.out.println(String.format("  %-20s %s", label, ((TextView) status.findViewById(id)).getText()));
    }
}
