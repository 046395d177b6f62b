/*
 * Stand-in for the vendor's Wi-Fi set-up module of MediaTek devices (device type 0), which is not
 * served by any registry. It only prints what it is handed.
 */
package mediatek.android.IoTManager;

public class IoTManagerNative {
    public int StartSmartConnection(String ssid, String password, byte authMode) {
        System.out.println("IoTManagerNative start: ssid=" + ssid + " password=" + password + " authMode=" + authMode);
        return 0;
    }

    public int StopSmartConnection() {
        System.out.println("IoTManagerNative stop");
        return 0;
    }
}
