/*
 * Stand-in for the vendor's factory of WinnerMicro Wi-Fi set-up modules (device type 6). Its module
 * sends the Wi-Fi that the phone is connected to: it only prints that SSID and the password.
 */
package com.winnermicro.smartconfig;

import android.content.Context;
import android.net.wifi.WifiManager;

public class SmartConfigFactory {
    public ISmartConfig createSmartConfig(final ConfigType type, final Context context) {
        return new ISmartConfig() {
            @Override
            public void startConfig(String password) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                System.out.println("SmartConfig " + type + " start: ssid=" + wifi.getConnectionInfo().getSSID() + " password=" + password);
            }

            @Override
            public void stopConfig() {
                System.out.println("SmartConfig " + type + " stop");
            }
        };
    }
}
