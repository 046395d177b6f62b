/*
 * Stand-in for the vendor's Wi-Fi set-up module of QCA4004 devices (device type 4), which is not
 * served by any registry. It only prints what it is handed.
 */
package com.wukoon.api;

public class Sniffer {
    private static final Sniffer INSTANCE = new Sniffer();

    public static Sniffer getInstance() {
        return INSTANCE;
    }

    public void startSniffer(String ssid, String password) {
        System.out.println("Sniffer start: ssid=" + ssid + " password=" + password);
    }

    public void stopSniffer() {
        System.out.println("Sniffer stop");
    }
}
