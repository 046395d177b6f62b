/*
 * Stand-in for the vendor's Wi-Fi set-up module of HF devices (device type 1), which is not served by
 * any registry. It only prints what it is handed and calls back nothing.
 */
package com.example.smartlinklib;

import android.content.Context;

public class SmartLinkManipulator {
    private static SmartLinkManipulator instance;
    private String ssid;
    private String password;

    public interface ConnectCallBack {
        void onConnectTimeOut();

        void onConnect(ModuleInfo mi);

        void onConnectOk();
    }

    public static synchronized SmartLinkManipulator getInstence(Context context) {
        if (instance == null) {
            instance = new SmartLinkManipulator();
        }
        return instance;
    }

    public void setConnection(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public void Startconnection(ConnectCallBack callBack) {
        System.out.println("SmartLinkManipulator start: ssid=" + ssid + " password=" + password);
    }

    public void StopConnection() {
        System.out.println("SmartLinkManipulator stop");
    }
}
