/*
 * Stand-in for the device's Wi-Fi framework interface (android.net.wifi.IWifiManager as the
 * device's own Android build has it), which a device provides and which is not rebuilt here.
 * It holds only the calls that the app and the framework's WifiManager make; Stub.asInterface hands out the supplicant stand-in.
 */
package android.net.wifi;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import supplicant.SupplicantStandIn;

public interface IWifiManager extends IInterface {
    String doSlnkSuppCmd(String command) throws RemoteException;

    WifiInfo getConnectionInfo(String callingPackage) throws RemoteException;

    boolean is6GHzBandSupported() throws RemoteException;

    /** Called by the framework's WifiManager when it is created. */
    int getVerboseLoggingLevel() throws RemoteException;

    abstract class Stub {
        public static IWifiManager asInterface(IBinder binder) {
            return SupplicantStandIn.getInstance();
        }
    }
}
