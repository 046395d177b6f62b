/*
 * Stand-in for the vendor's Wi-Fi set-up module of Murata devices (device type 5), which is not
 * served by any registry. It only prints what it is handed and calls back nothing.
 */
package com.MURATA;

import android.content.Context;

public class smartConfig {
    public static void startConfig(Context context, String ssid, String password, UdpCallBackIf callBack) {
        System.out.println("smartConfig start: ssid=" + ssid + " password=" + password);
    }

    public static void stopConfig() {
        System.out.println("smartConfig stop");
    }
}
